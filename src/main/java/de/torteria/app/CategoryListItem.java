/*
 * Mutable record holding one row's display data for CategoryListAdapter. itemType picks separator,
 * item or header drawing, and the adapter copies the preformatted strings, visibility, progress
 * and drawable straight into views.
 */
package de.torteria.app;

import android.view.View;

import com.amulyakhare.textdrawable.TextDrawable;

public class CategoryListItem {
    /**
     * The adapter uses itemType directly as its view type, so these values must match its
     * constants.
     */
    public final static int SEPARATOR = 0;
    public final static int ITEM = 1;
    public final static int HEADER = 2;

    public int itemType = ITEM;
    public boolean isExpense = false;
    /**
     * Holds a View visibility constant that the adapter applies to the budget text and progress
     * bar together.
     */
    public int visibilityBudget = View.VISIBLE;
    public String name = "";
    public String sum = "";
    public String budget = "";
    public String totalLabel = "";
    public String budgetLabel = "";
    public int progress = 0;
    public int progressMax = 0;
    public int overflowResource = 0;
    public Category category = null;
    public TextDrawable textDrawable = null;
    public int sumTextColor = 0;
    public int color = 0;
    public String type = "";

    public String header1 = "";
    public String header2 = "";
    public String header3 = "";
    public String header4 = "";
}
