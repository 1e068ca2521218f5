/*
 * Shows one category's entries for a chosen month as a header card followed by entry rows in a
 * grid, with month paging, moving all entries, editing or deleting the category, and a banner ad.
 * onCreate reads the category uuid and a month from the launching intent, opens the data source,
 * and colors the toolbar and add button from the category. onResume reopens the data source and
 * calls refresh, which rebuilds the item list, adapter, layout manager and swipe helper each time.
 * onPause saves the grid scroll state into a static field and closes the data source, so database
 * work between those two calls relies on that pairing. Menu actions and editor results end in
 * refresh.
 */
package de.torteria.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

/**
 * The viewed category is fixed by mCategoryUuid for the activity's lifetime, while the displayed
 * month lives in mDateHelper and can move; every refresh reloads both category and entries from
 * these two values.
 */
public class CategoryActivity extends BaseActivity {

    /**
     * Opaque ARGB colors for an entry's amount text: COLOR_INCOME when the category's
     * getIsExpense() is 0, COLOR_EXPENSE for any other value.
     */
    protected static int COLOR_EXPENSE = 0xFFF44336;
    protected static int COLOR_INCOME = 0xFF4CAF50;
    /**
     * An entry whose uuid equals this marker becomes a section row (itemType 0) that carries only
     * its name, with no amount, image or account text.
     */
    private static final String HEADER = "###header###";

    private String mCategoryUuid = new String();
    private MyDataSource mDataSource;
    private Category mCategory = null;
    private DateHelper mDateHelper;
    private RecyclerView mRecyclerView;
    private ItemTouchHelperExtension mItemTouchHelper;
    private ItemTouchHelperCallback mCallback;
    private String mDeviceSize;
    /**
     * Static, so the scroll position outlives a recreated instance; only saveStateRunnable and
     * onRestoreInstanceState write it, and refresh applies it to each new layout manager.
     */
    private static Parcelable mListState;

    private boolean contextMenuActive = false;
    protected int mLastFirstVisibleItem = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mDateHelper = new DateHelper(this);

        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with the category screen's theme.
        ThemeSetter.setTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        mDataSource = new MyDataSource(this);
        // Opened here because getCategory below needs it before the first onResume, which opens it
        // again.
        mDataSource.open();

        Intent intent = getIntent();

        mCategoryUuid = intent.getStringExtra("categoryUuid");

        Date aDate = new Date();
        // Without a "Date" extra the long defaults to 0, so the month containing the epoch becomes
        // the displayed month.
        aDate.setTime(intent.getLongExtra("Date", 0));
        mDateHelper.setFirstOfCurrentMonth(aDate);

        // Loaded now only for the toolbar title and colors; refresh reloads it for whatever month
        // is displayed at that time.
        mCategory = mDataSource.getCategory(mCategoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());

        //Set up RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        if (PrefHelper.readPrefBool(this, "pref_show_separator", false)) {
            // The second argument is true when the grid has a single column, so the decoration can
            // space a list differently from a grid.
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(Util.computePixel(this, 1), getNumColumns() == 1));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mCategory.getCategory());
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        // The stored color is a long; the int cast keeps the ARGB bits the view expects.
        collapsingToolbarLayout.setBackgroundColor((int)mCategory.getColor());

        View coordinatorLayoutView = findViewById(R.id.main_content);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(ColorStateList.valueOf((int)mCategory.getColor()));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor receives the category uuid, its name and the start of the displayed
                // month, so a new entry defaults to this category and month.
                final Intent myIntent = new Intent(CategoryActivity.this, EntryActivity.class);
                myIntent.putExtra("categoryUuid", mCategoryUuid);
                myIntent.putExtra("categoryName", mCategory.getCategory());
                myIntent.putExtra("Date", mDateHelper.getStartOfMonthWithoutOffset());

                // The same runnable is passed as both Runnable arguments of Util.showAd; it posts
                // the launch to the UI thread, so it works even when called from another thread,
                // and swallows any failure to start the editor.
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Request code REQ_CODE_REFRESH makes onActivityResult
                                        // reload the list when the editor returns.
                                        startActivityForResult(myIntent, MainActivity.REQ_CODE_REFRESH);
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        } catch (Exception ex) {
                        }
                    }
                };

                Util.showAd(CategoryActivity.this, r, r);
            }
        });

        Bundle extras = new Bundle();

        // The "npa" network extra is "1" for non-personalized ads when the stored consent says so,
        // and "0" otherwise.
        if (new ConsentManager(this).getConsentState() == ConsentManager.ConsentState.SHOW_NON_PERSONALIZED_ADS) {
            extras.putString("npa", "1");
        } else {
            extras.putString("npa", "0");
        }

        AdView adView = (AdView) findViewById(R.id.adView);
        // The request carries the consent extras; each addTestDevice id makes that device receive
        // test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .addTestDevice("AF363E039E47D168552A6AB115C26EA3")
                .addTestDevice("TEST_DEVICE_ID")
                .addTestDevice("98B2B55E0CEC0EF40E7437E9C6869CAA")
                .addTestDevice("E17060CC41F4962633624650A95ECBA5")
                .addTestDevice("A7B421F980F4B1013690DF36D54C2174")
                .build();
        adView.loadAd(adRequest);
    }

    protected void setupActionBar() {
        View toolbar = findViewById(R.id.main);
    }


    /**
     * The banner is destroyed before super.onDestroy, while its view can still be found.
     */
    protected void onDestroy() {

        AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * The ad resumes and the data source is reopened because onPause closed it; any failure in
     * opening or refreshing is shown as a toast instead of ending the activity.
     */
    protected void onResume() {
        AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            adView.resume();
        }
        try {
            mDataSource.open();
            refresh();
        }
        catch (Exception ex) {
            showEx(ex);
        }
        super.onResume();
    }

    /**
     * Posting to the UI thread lets any thread call this; the toast is long and centered on
     * screen.
     */
    public void showToast(final String toast) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast toastObj = Toast.makeText(CategoryActivity.this, toast, Toast.LENGTH_LONG);
                toastObj.setGravity(Gravity.CENTER, 0, 0);
                toastObj.show();
            }
        });
    }

    /**
     * Prefers the localized message, then the plain message, and falls back to a generic string;
     * an empty message counts as missing, just like null.
     */
    private void showEx(Exception ex) {
        String msg = ex.getLocalizedMessage();
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        } else {
            msg = ex.getMessage();
            if (msg != null && msg.length() > 0) {
                showToast(msg);
            }
            else {
                showToast(getString(R.string.unknown_error));
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_category, menu);

        // Picks the toggle icon from the current column count, so invalidateOptionsMenu after a
        // toggle updates it.
        handleToggleIcon(menu);

        return true;
    }

    /**
     * Rebuilds the screen from the database: reloads the category for the displayed month, sorts
     * this month's entries by pref_sort_order (default 1), turns them into one header item plus
     * one item per entry, and installs a fresh adapter, layout manager and swipe helper. Any
     * exception is caught and shown as a toast, which leaves whatever was already on screen.
     */
    public void refresh() {

        try {

            mDeviceSize = getResources().getString(R.string.deviceSize);

            mCategory = mDataSource.getCategory(mCategoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());

            // The status bar takes a darker shade of the category color, matching the header card.
            int darkerColor = Util.getDarkerColor((int)mCategory.getColor());
            ThemeSetter.setStatusBarColor(this, darkerColor);

            ArrayList<Entry> entries = mDataSource.getThisMonthsEntriesForCategory(mCategoryUuid, mDateHelper);

            int sortOrder = PrefHelper.readPrefInt(this, "pref_sort_order", 1);

            Collections.sort(entries, new SortList(mDateHelper, sortOrder));

            ArrayList<EntryListItem> items = new ArrayList<EntryListItem>();

            AccountMap accountMap = new AccountMap(mDataSource);
            PersonMap personMap = new PersonMap(mDataSource);

            // Entry images and their cached thumbnails live in a TorteRiaBook folder under the
            // public Pictures directory.
            File root = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/TorteRiaBook");

            Category category = mDataSource.getCategory(mCategoryUuid, mDateHelper.getFirstOfMonthWithoutOffset());
            String firstChar = "";
            // The round icon shows the first character of the category name; an empty name gives
            // an icon with no letter instead of a substring failure.
            if (category.getCategory().length() > 0) {
                firstChar = category.getCategory().substring(0, 1);
            } else {
                firstChar = "";
            }

            TextDrawable categoryDrawable = TextDrawable.builder()
                    .buildRound(firstChar, (int) category.getColor());

            // Sum of the category's entries for the displayed month, shown in the header card.
            double total = mDataSource.getSumForCategory(mCategoryUuid, mDateHelper);

            NumberFormat currencyFormat = Util.getCurrencyFormat(this);

            //Add header item
            EntryListItem headerItem = new EntryListItem();
            // Header item with itemType 2, always at position 0, which the span lookup below
            // stretches across all columns.
            headerItem.txtMonth = mDateHelper.getMonthYearString();
            headerItem.txtTotal = getString(R.string.total2) + currencyFormat.format(total);

            //Compute header color
            headerItem.headerColor = Util.getDarkerColor((int)category.getColor());

            // The budget line is only filled for a budget above zero; zero or negative leaves it
            // unset.
            if (mCategory.getBudget() > 0) {
                headerItem.txtBudget = getString(R.string.budget) + currencyFormat.format(mCategory.getBudget());
            }

            headerItem.itemType = 2;

            items.add(headerItem);

            for (Entry entry : entries) {
                EntryListItem item = new EntryListItem();

                // Marker entries become section rows; all other entries get full rows with date,
                // amount, account and image.
                if (entry.getUuid().equals(HEADER)) {
                    item.name = entry.getName();
                    item.itemType = 0;
                } else {
                    item.itemType = 1;

                    item.entry = entry;

                    item.name = entry.getName();
                    // Subtitle is the entry's date within the displayed month in the locale's
                    // short format, then " - " and the category name.
                    item.category = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(entry.getDateInCurrentMonth()) + " - " + category.getCategory();
                    item.cat = category;
                    item.textDrawable = categoryDrawable;
                    item.amount = Util.getCurrencyFormat(this).format(entry.getValue());

                    // Account and person names come from maps built once per refresh; the person
                    // is appended after " - " unless the entry's person uuid is "0".
                    String accountName = accountMap.get(entry.getAccountUuid()).getName();
                    String personName = personMap.get(entry.getPersonUuid()).getName();
                    item.account = accountName;
                    if (!entry.getPersonUuid().equals("0")) {
                        item.account = item.account + " - " + personName;
                    }

                    // Amount color follows the category, not the sign of the value.
                    item.amountTextColor = (category.getIsExpense() == 0) ? COLOR_INCOME : COLOR_EXPENSE;

                    item.isRecurring = entry.isRecurring();

                    double value = 0;
                    if (category.getIsExpense() == 0) {
                        value = entry.getValue();
                    } else {
                        value = entry.getValue();
                    }

                    //Load image file
                    String path = root + "/thumb_" + entry.getUuid() + ".jpg";
                    Bitmap bitmap = null;
                    if (Util.fileExists(path)) {
                        bitmap = BitmapFactory.decodeFile(path);
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 64, 64);
                    }
                    if (bitmap != null) {
                        item.image = bitmap;
                    } else {
                        //check for bitmap in original folder
                        path = root + "/" + entry.getUuid() + ".jpg";
                        if (Util.fileExists(path)) {
                            bitmap = BitmapFactory.decodeFile(path);
                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 64, 64);
                        }
                        if (bitmap != null) {
                            //Save thumbnail
                            path = root + "/thumb_" + entry.getUuid() + ".jpg";
                            // A failure writing the thumbnail raises an exception that ends the
                            // whole refresh through the catch below.
                            FileOutputStream ostream = new FileOutputStream(path);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                            ostream.close();
                            item.image = bitmap;
                        }
                    }
                }
                items.add(item);
            }

            final int numColumns = getNumColumns();

            // The use_bottom_navigation preference (default true) goes to both the adapter and the
            // swipe callback.
            boolean useFab = PrefHelper.readPrefBool(CategoryActivity.this, "use_bottom_navigation", true);

            // The adapter receives refreshRunnable so actions inside a row can reload this screen.
            final EntryListAdapter adapter = new EntryListAdapter(this, items, mDateHelper, true, refreshRunnable, isPortraitPhone(), useFab);
            adapter.setColumns(numColumns);

            //This block of code handles header rows.
            final GridLayoutManager layoutManager = new GridLayoutManager(mRecyclerView.getContext(), numColumns);
            // Position 0 is the header and takes every column; each entry takes one cell. With 3
            // columns the header fills the first row and entries follow three per row.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 ? numColumns : 1;
                }
            });
            mRecyclerView.setLayoutManager(layoutManager);


            mRecyclerView.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            mCallback = new ItemTouchHelperCallback(CategoryActivity.this, useFab);
            // The helper of the previous refresh leaves the list before the new one attaches.
            if (mItemTouchHelper != null) mItemTouchHelper.attachToRecyclerView(null);
            // The adapter gets the new helper before it attaches to the list, so rows created from
            // now on use the current helper.
            mItemTouchHelper = new ItemTouchHelperExtension(mCallback);
            adapter.setItemTouchHelperExtension(mItemTouchHelper);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);

            //Restore scroll position
            if (mListState != null) {
                // Each refresh installs a new layout manager that would start at the top; this
                // restores the position last captured by saveStateRunnable at a pause or state
                // save, not the position just before this refresh.
                layoutManager.onRestoreInstanceState(mListState);
            }

            getSupportActionBar().setTitle(mCategory.getCategory());
        } catch (Exception ex) {
            showEx(ex);
        }
    }

    /**
     * Handed to the adapter so list actions can call refresh without holding the activity type.
     */
    Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            refresh();
        }
    };

    /**
     * Offers every category in a dialog and moves all of the displayed month's entries to the one
     * chosen. The category list is read for the first of month of a freshly constructed DateHelper
     * rather than mDateHelper, while the entries come from the displayed month and are captured
     * when the dialog opens.
     */
    private void moveAll() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CategoryActivity.this);

        Util.setDialogTitle(dialogBuilder, getString(R.string.move_to), this);

        DateHelper d = new DateHelper(CategoryActivity.this);
        final ArrayList<Category> cats = mDataSource.getAllCategories(d.getFirstOfMonthWithoutOffset());

        final ArrayList<Entry> entries = mDataSource.getThisMonthsEntriesForCategory(mCategoryUuid, mDateHelper);

        final ArrayList<String> categoryNames = new ArrayList<>();
        for (Category category : cats) {
            categoryNames.add(category.getCategory());
        }

        final ListView lvDialogLayout = new ListView(CategoryActivity.this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, categoryNames);
        lvDialogLayout.setAdapter(adapter);
        dialogBuilder.setView(lvDialogLayout);
        final Dialog dialog = dialogBuilder.create();
        lvDialogLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (Entry entry : entries) {
                    // Each captured entry is rewritten one by one; choosing this same category
                    // rewrites the same uuid.
                    entry.setCategoryUuid(cats.get(position).getUuid());
                    mDataSource.updateEntry(entry, false);
                }

                dialog.dismiss();

                // After the move the list reloads, now empty for this category's month unless
                // other entries remain.
                refresh();

                // Marks the data as changed so the rest of the app knows it was modified.
                Util.getInstance().setAccountModified(true, CategoryActivity.this);

                Toast.makeText(CategoryActivity.this, getString(R.string.entries_moved_to) + cats.get(position).getCategory(), Toast.LENGTH_LONG).show();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_move_all:
                moveAll();
                return true;

            case R.id.menu_toggle_view:
                toggleView();
                return true;

            case R.id.menu_next_month:
                // Month paging shifts mDateHelper and rebuilds; the category itself is reloaded
                // for the new month.
                mDateHelper.addMonth(1);
                refresh();
                return true;

            case R.id.menu_prev_month:
                mDateHelper.addMonth(-1);
                refresh();
                return true;

            case android.R.id.home:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finish();
                } else {
                    finish();
                }
                return true;

            case R.id.menu_edit_category:
                // Started with REQ_CODE_REFRESH so onActivityResult reloads name, color and budget
                // after editing.
                final Intent intent = new Intent(CategoryActivity.this, EditCategoryActivity.class);
                intent.putExtra("categoryUuid", mCategory.getUuid());
                intent.putExtra("Date", mDateHelper.getStartOfMonthWithoutOffset());

                startActivityForResult(intent, MainActivity.REQ_CODE_REFRESH);

                return true;

            case R.id.menu_delete:
                // Asks for confirmation first; the activity closes only if deletion succeeds.
                deleteCategory(mCategory);

                return true;
        }
        return true;
    }

    /**
     * Deletes the category after MsgBox.ask confirms. The positive action opens its own data
     * source and closes it in finally, so the activity's connection is left alone; a failure is
     * only printed, and the activity stays open.
     */
    void deleteCategory(final Category cat)
    {
        Runnable positiveAction = new Runnable() {
            @Override
            public void run() {
                MyDataSource dataSource = new MyDataSource(CategoryActivity.this);
                dataSource.open();

                try {
                    dataSource.deleteCategory(cat);

                    Util.getInstance().setAccountModified(true, CategoryActivity.this);

                    // finish is only reached after deleteCategory and the modified flag succeed.
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    dataSource.close();
                }
            }
        };

        MsgBox.ask(this, getString(R.string.delete_cat), getString(R.string.delete), getString(R.string.cancel), positiveAction, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // Only the editors started with REQ_CODE_REFRESH cause a reload, which covers both new
        // entries and category edits.
        if (requestCode == MainActivity.REQ_CODE_REFRESH) {
            refresh();
        }
    }

    /**
     * Carries the previous month's balance into the displayed month as a new entry. Saldo is
     * computed for the month before mDateHelper; an income category only carries a positive
     * balance, an expense category only a negative one, which is negated. Example: a balance of
     * -120 in an expense category creates an entry of 120, while +50 there only shows the
     * carry_over3 message.
     */
    private void transferBalance() {
        //Retrieve balance of last month
        //create new entry with this balance in current month

        DateHelper d = new DateHelper(CategoryActivity.this);
        // The helper starts at the displayed month, not today, so the carried balance always
        // belongs to the month before the one on screen.
        d.setFirstOfCurrentMonth(mDateHelper.getFirstOfMonthWithoutOffset());
        d.addMonth(-1);

        Saldo saldo = new Saldo();

        ArrayList<Category> cats = mDataSource.getAllCategories(d.getFirstOfMonthWithoutOffset());

        saldo.computeSaldo(mDataSource, d, cats);

        double balance = saldo.getSaldoMonth();

        String str = Util.getCurrencyFormat(this).format(balance);

        //If there is nothing to carry over, only show a message
        if (mCategory.getIsExpense() == 0) {
            if (balance <= 0) {
                str = getString(R.string.carry_over1) + str;
                Toast.makeText(this, str  + getString(R.string.carry_over2), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (balance >= 0) {
                str = getString(R.string.carry_over1) + str;
                Toast.makeText(this, str  + getString(R.string.carry_over3), Toast.LENGTH_LONG).show();
                return;
            } else {
                balance = 0 - balance;
            }
        }

        //create new entry
        Entry entry = new Entry();
        entry.setCategoryUuid(mCategoryUuid);
        entry.setChanged(new Date());
        // Dated at 06:00 on the first day of the displayed month.
        Date date = mDateHelper.getFirstOfCurrentMonth();
        date.setHours(6);
        entry.setDate(date);

        entry.setName(getString(R.string.carry_over4));

        entry.setValue(balance);

        mDataSource.createEntry(entry);

        refresh();
    }

    /**
     * Picks the grid column count from the pref_ent_mode preference, the orientation and the
     * deviceSize resource. "10" always gives one column; a portrait phone gets one column unless
     * the mode is "20". Otherwise landscape gives 3 on a 10inchTablet and 2 elsewhere, and
     * portrait gives 2 for the three named sizes and 1 for any other size. Example: mode "20" on a
     * portrait phone gives 2; an empty mode on a landscape 10inchTablet gives 3.
     */
    private int getNumColumns() {
        String deviceSize = getResources().getString(R.string.deviceSize);

        String entMode = PrefHelper.readPref(this, "pref_ent_mode");
        // A missing preference is treated as an empty mode, which behaves like neither "10" nor
        // "20".
        if (entMode == null) {
            entMode = "";
        }

        boolean singleColumn = (entMode.equals("10") || (!entMode.equals("20") && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && deviceSize.equals("Phone")));

        if (singleColumn) {
            return 1;
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //If Device is 10inch tablet return 3 otherwise 2
                if (deviceSize.equals("Phone")) {
                    return 2;
                } else if (deviceSize.equals("7inchTablet")) {
                    return 2;
                } else if (deviceSize.equals("10inchTablet")) {
                    return 3;
                } else
                    return 2;
            } else {
                if (deviceSize.equals("Phone")) {
                    return 2;
                } else if (deviceSize.equals("7inchTablet")) {
                    return 2;
                } else if (deviceSize.equals("10inchTablet")) {
                    return 2;
                } else
                    return 1;
            }
        }
    }

    /**
     * True only on a portrait phone showing more than one column, which getNumColumns allows only
     * with pref_ent_mode "20".
     */
    private boolean isPortraitPhone() {
        return getResources().getString(R.string.deviceSize).equals("Phone")
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getNumColumns() > 1;
    }

    /**
     * Flips between single and multiple columns by writing the mode: "10" forces one column, "20"
     * lifts the portrait-phone single default. On a 10inchTablet in landscape, "20" gives 3
     * columns.
     */
    private void toggleView() {
        boolean createSingleColumnView = (getNumColumns() != 1);
        if (createSingleColumnView) {
            PrefHelper.writePref(this, "pref_ent_mode", "10");
        } else {
            PrefHelper.writePref(this, "pref_ent_mode", "20");
        }
        // refresh builds a new layout manager with the new count, and invalidateOptionsMenu reruns
        // onCreateOptionsMenu so the toggle icon updates.
        refresh();

        invalidateOptionsMenu();
    }

    private void handleToggleIcon(Menu menu) {
        boolean isMultiColumnView = (getNumColumns() != 1);
        // The stream icon appears while several columns are shown, the module icon in
        // single-column view.
        int iconId = (isMultiColumnView) ? R.drawable.ic_view_stream_24dp : R.drawable.ic_view_module_24dp;

        menu.findItem(R.id.menu_toggle_view).setIcon(iconId);

        Util.colorMenuIcon(menu, R.id.menu_toggle_view, this);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Captures the current scroll position first, so the bundle holds the latest value rather
        // than the one from the last pause.
        saveStateRunnable.run();

        savedInstanceState.putParcelable("myStateSearch", mListState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Puts the saved position back into the static field; the refresh in the following
            // onResume applies it.
            mListState = savedInstanceState.getParcelable("myStateSearch");
        }
    }

    /**
     * Pauses the ad, records the scroll position while the list still exists, and closes the data
     * source that onResume reopens.
     */
    @Override
    public void onPause() {
        AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            adView.pause();
        }

        saveStateRunnable.run();

        mDataSource.close();
        super.onPause();
    }

    /**
     * Reads the layout manager from the current list; before refresh has installed one nothing is
     * saved and the previous mListState stays.
     */
    Runnable saveStateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            if (recyclerView != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    mListState = layoutManager.onSaveInstanceState();
                }
            }
        }
    };

}
