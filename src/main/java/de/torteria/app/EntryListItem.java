/*
 * Holds the display data for one adapter row; its itemType decides which fields are read:
 * separators use name and amount, headers use the txt fields and headerColor, and entry rows use
 * the rest.
 */
package de.torteria.app;

import android.graphics.Bitmap;

import com.amulyakhare.textdrawable.TextDrawable;

public class EntryListItem {

    /**
     * These must match EntryListAdapter's view type codes.
     */
    public static final int SEPARATOR = 0;
    public static final int ITEM = 1;
    public static final int HEADER = 2;
    public static final int HEADER2 = 3;

    /**
     * A new item is an entry row unless the caller sets another type.
     */
    public int itemType = ITEM;
    public boolean isRecurring = false;
    public String name = "";
    public String category = "";
    public String amount = "";
    public String account = "";
    public Entry entry = null;
    public Category cat = null;
    public TextDrawable textDrawable = null;
    public int amountTextColor = 0;
    public Bitmap image = null;
    public String txtMonth = "";
    public String txtTotal = "";
    public String txtBudget = "";
    public int headerColor = 0;
    public String txtTotalLabel = "";
    public boolean isTransfer = false;
}
