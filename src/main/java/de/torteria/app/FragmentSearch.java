/*
 * Loads the entries held by the fragment's DateHelper that match the activity's search, and shows
 * them in a grid list with a total row at the top. refresh starts a worker thread that reads
 * entries through getEntries, turns them into list items with colours, totals and thumbnails in
 * createListItems, then hands the adapter to setupAdapter on the UI thread. Section header rows
 * are tracked in a list of positions that the span lookup uses to make them full width. The scroll
 * state is kept in a static field, saved on pause and restored after each refresh.
 */
package de.torteria.app;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class FragmentSearch extends Fragment {

    private boolean contextMenuActive = false;

    private ItemTouchHelperExtension mItemTouchHelper;
    private ItemTouchHelperCallback mCallback;

    private DateHelper mDateHelper;

    /**
     * Marker uuid: entries carrying it are not stored records but section headers made in
     * getEntries, which createListItems turns into SEPARATOR rows.
     */
    private static final String HEADER = "###header###";
    private EntryListAdapter mEntryListAdapter;

    private View mHeaderView;
    private static int mTopOffset;
    private static int mFirstVisiblePos;
    /**
     * Static, so it outlives this instance; written by saveStateRunnable and read back in
     * setupAdapter after every refresh.
     */
    private static Parcelable mListState;

    protected int mLastFirstVisibleItem = 0;

    public DateHelper getDateHelper() {
        return mDateHelper;
    }

    private RecyclerView mRecyclerView;

    /**
     * Passed to the adapter so the adapter can trigger a full reload of the list.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Returns at once; the reload runs on a background thread and the list is replaced later on
     * the UI thread.
     */
    public void refresh() {
        View view = getView();
        refresh(view);
    }

    /**
     * Looks the list up through the activity rather than mRecyclerView, and does nothing if the
     * view or its layout manager is missing.
     */
    Runnable saveStateRunnable = new Runnable() {
        @Override
        public void run() {
            RecyclerView listView = getActivity().findViewById(R.id.gridViewSearch);
            if (listView != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) listView.getLayoutManager();
                if (layoutManager != null) {
                    mListState = layoutManager.onSaveInstanceState();
                }
            }
        }
    };

    /**
     * A retained instance keeps its fields across configuration changes, but onCreateView still
     * runs again and rebuilds the view and the DateHelper.
     */
    public FragmentSearch() {
        setRetainInstance(true);
    }

    /**
     * Returns null when the fragment is not attached; with grouping off, a null search makes
     * getEntries load the whole month instead of searching.
     */
    private SearchCriteria getSearch() {
        SearchCriteria search = null;
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            search = activity.getSearch();
        }
        return search;
    }

    /**
     * Database reads, bitmap decoding and thumbnail writes all run on the new thread; only
     * setupAdapter and the app bar refresh are posted to the UI thread. Any exception ends the
     * refresh with a log line (only when it has a message) and leaves the old list showing, and
     * the data source is closed in every case.
     */
    private void refresh(final View view) {
        Log.i("TorteRia", "Refresh start " + mDateHelper.getMonthYearString());
        Thread tRefresh = new Thread(new Runnable() {
            public void run() {
                MyDataSource datasource = new MyDataSource(getActivity());
                try {
                    datasource.open();

                    datasource.initAccounts(getActivity());
                    datasource.initPersons(getActivity());

                    int colorIncome = Util.getColorIncome(getActivity());
                    int colorExpense = Util.getColorExpense(getActivity());

                    ArrayList<Entry> entries = new ArrayList<>();
                    // Adapter positions of full-width rows, filled here and in createListItems and
                    // read later by the span lookup.
                    final ArrayList<Integer> headerPositions = new ArrayList<>();

                    // Must be reassigned: with grouping off and no search, getEntries returns a
                    // different list instead of filling this one.
                    entries = getEntries(datasource, entries);

                    AccountMap accountMap = new AccountMap(datasource);
                    PersonMap personMap = new PersonMap(datasource);

                    final ArrayList<EntryListItem> listItems = new ArrayList<>();
                    double total = 0.0;
                    int position = 0;

                    int thumbSize = 64;

                    NumberFormat currencyFormat = Util.getCurrencyFormat(getActivity());

                    File imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/TorteRiaBook");

                    // position 0 is the total item inserted at the top of the list
                    headerPositions.add(position);
                    // Numbering starts at 1 because the total row is inserted at index 0
                    // afterwards. Example with grouping and two single entries: 0 total, 1 single
                    // header, 2 and 3 entries, 4 recurring header.
                    total = createListItems(datasource, colorIncome, colorExpense, entries, headerPositions, accountMap,
                            personMap, listItems, total, thumbSize, currencyFormat, imageDir, position + 1);

                    // Built after the loop because the total is known only then; inserting at
                    // index 0 shifts every other item by one, which the +1 offset above already
                    // allows for.
                    final EntryListItem item = new EntryListItem();
                    item.itemType = EntryListItem.HEADER2;

                    item.txtTotal = currencyFormat.format(total);
                    item.txtTotalLabel = getString(R.string.total2);
                    listItems.add(0, item);

                    // Also passed to setupAdapter as its drag-and-drop flag, so the swipe helper
                    // is attached only when this preference is on (default true).
                    final boolean useBottomNav = PrefHelper.readPrefBool(getActivity(), "use_bottom_navigation", true);

                    mEntryListAdapter = new EntryListAdapter(getActivity(), listItems, mDateHelper, false, refreshRunnable, isPortraitPhone(), useBottomNav);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupAdapter(headerPositions, useBottomNav);

                            try {
                                MainActivity main = (MainActivity) getActivity();
                                if (main != null) {
                                    main.refreshAppbar();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });


                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        Log.e("TorteRia", ex.getMessage());
                    }
                } finally {
                    datasource.close();
                }
            }
        });
        tRefresh.start();
    }

    /**
     * Adds one item per entry and advances position with it, so positions recorded in
     * headerPositions match list indices. Returns the running total plus the sum of categorised
     * entries: income categories add, expense categories subtract, and headers and transfers add
     * nothing. Example: start 0, income 100, expense 30 gives 70. An entry skipped by the continue
     * below is neither added nor counted.
     */
    private double createListItems(MyDataSource datasource, int colorIncome, int colorExpense, ArrayList<Entry> entries, ArrayList<Integer> headerPositions,
                                   AccountMap accountMap, PersonMap personMap, ArrayList<EntryListItem> listItems, double total,
                                   int thumbSize, NumberFormat currencyFormat, File imageDir, int position) throws IOException {
        for (Entry entry : entries) {
            Category category = null;

            EntryListItem item = new EntryListItem();

            // Marker entries from getEntries become section headers (SEPARATOR) showing their group
            // total.
            if (entry.getUuid().equals(HEADER)) {
                item.name = entry.getName();
                item.itemType = EntryListItem.SEPARATOR;
                item.amount = currencyFormat.format(entry.getValue());
                headerPositions.add(position);
            } else {
                // An entry whose category cannot be found for the month is marked as a transfer on
                // the entry object itself, so it gets the arrow icon and stays out of the total.
                if (1 != entry.getIsTransfer()) {
                    category = datasource.getCategory(entry.getCategoryUuid(), mDateHelper.getFirstOfMonthWithoutOffset());

                    if (category == null) {
                        entry.setIsTransfer(1);
                    }
                }

                item.entry = entry;
                item.isRecurring = entry.isRecurring();
                item.name = entry.getName();
                item.cat = category;

                // Uses the entry's date within the current month, formatted short in the default
                // locale.
                String dateStr = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(entry.getDateInCurrentMonth());

                if (1 != entry.getIsTransfer()) {
                    item.category = dateStr + " - " + category.getCategory();

                    // An empty category name leaves textDrawable unset.
                    if (category.getCategory().length() > 0) {

                        String firstLetter = category.getCategory().substring(0, 1);

                        item.textDrawable = TextDrawable.builder()
                                .buildRound(firstLetter, (int) category.getColor());
                    }
                } else {
                    item.textDrawable = TextDrawable.builder()
                            .buildRound("->", 0xffDBDBDB);
                }

                item.amount = currencyFormat.format(entry.getValue());

                String accName = "";
                String persName = "";

                // Both lookups share one try, so if the account lookup throws, the person name
                // stays empty as well.
                try {
                    accName = accountMap.get(entry.getAccountUuid()).getName();
                    persName = personMap.get(entry.getPersonUuid()).getName();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                item.account = accName;

                if (entry.getIsTransfer() == 1) {
                    // Shows source and target accounts, for example "Cash -> Bank"; only the date
                    // goes in the category line.
                    item.account = accName + " -> " + accountMap.get(entry.getAccountUuid2()).getName();
                    item.category = dateStr;
                    item.amountTextColor = Util.getTextColorPrimary(getContext());
                    item.image = Util.getBitmapFromVectorDrawable(getActivity(), R.drawable.ic_transfer_60);
                    item.isTransfer = true;
                } else {
                    // A person uuid of "0" leaves the account label without a person suffix.
                    if (!entry.getPersonUuid().equals("0")) {
                        item.account = item.account + " - " + persName;
                    }

                    // A positive value takes the colour of its category's kind and a negative
                    // value the opposite one. Example: -20 in an expense category is shown in the
                    // income colour. If this fails, the entry is skipped and not added to the
                    // list.
                    try {
                        if (entry.getValue() >= 0) {
                            item.amountTextColor = (category.getIsExpense() == 0) ? colorIncome : colorExpense;
                        } else {
                            item.amountTextColor = (category.getIsExpense() != 0) ? colorIncome : colorExpense;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        continue;
                    }

                    if (category.getIsExpense() == 0) {
                        total += entry.getValue();
                    } else {
                        total -= entry.getValue();
                    }
                }

                // Tries the cached thumb_ file first; otherwise it builds a thumbnail from the
                // full image and writes it under the thumb_ name so later refreshes read it
                // directly.
                String thumbFile = imageDir + "/thumb_" + entry.getUuid() + ".jpg";
                Bitmap pic = null;

                if (Util.fileExists(thumbFile)) {
                    pic = BitmapFactory.decodeFile(thumbFile);
                    pic = ThumbnailUtils.extractThumbnail(pic, thumbSize, thumbSize);
                }

                if (pic != null) {
                    item.image = pic;
                } else {
                    // no thumbnail yet: build one from the full image and store it
                    thumbFile = imageDir + "/" + entry.getUuid() + ".jpg";
                    if (Util.fileExists(thumbFile)) {
                        pic = BitmapFactory.decodeFile(thumbFile);
                        pic = ThumbnailUtils.extractThumbnail(pic, thumbSize, thumbSize);
                    }

                    if (pic != null) {
                        // An IOException here leaves this method and ends the whole refresh.
                        try (FileOutputStream out = new FileOutputStream(imageDir + "/thumb_" + entry.getUuid() + ".jpg")) {
                            pic.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        item.image = pic;
                    }
                }
            }

            listItems.add(item);
            position++;
        }
        return total;
    }

    /**
     * With grouping on, each non-empty group (singles first, then recurring) gets a HEADER marker
     * holding the group's total, followed by its entries sorted by the sort-order preference. With
     * grouping off, the entries are collected without markers and the whole list is sorted.
     */
    private ArrayList<Entry> getEntries(MyDataSource datasource, ArrayList<Entry> entries) {

        int sortOrder = PrefHelper.readPrefInt(getActivity(), "pref_sort_order", 1);
        boolean isGrouping = PrefHelper.readPrefBool(getActivity(), "pref_entry_grouping", true);

        if (isGrouping) {
            Entry hEntrySingle = new Entry();
            hEntrySingle.setUuid(HEADER);
            hEntrySingle.setName(getActivity().getString(R.string.single_entries));

            Entry hEntryRec = new Entry();
            hEntryRec.setUuid(HEADER);
            hEntryRec.setName(getActivity().getString(R.string.recurring_entries));

            ArrayList<Entry> singles = datasource.searchSingleEntries(mDateHelper, getSearch());
            if (singles.size() > 0) {
                // The marker's value is shown as the section amount; it never enters the running
                // total in createListItems.
                double total = getTotal(singles, datasource);
                hEntrySingle.setValue(total);

                entries.add(hEntrySingle);

                Collections.sort(singles, new SortList(mDateHelper, sortOrder));
                entries.addAll(singles);
            }

            ArrayList<Entry> recurrings = datasource.searchRecurringEntries(mDateHelper, getSearch());
            if (recurrings.size() > 0) {
                double total = getTotal(recurrings, datasource);

                hEntryRec.setValue(total);

                entries.add(hEntryRec);

                Collections.sort(recurrings, new SortList(mDateHelper, sortOrder));
                entries.addAll(recurrings);
            }
        } else {
            if (getSearch() != null) {
                ArrayList<Entry> singles = datasource.searchSingleEntries(mDateHelper, getSearch());
                ArrayList<Entry> recurrings = datasource.searchRecurringEntries(mDateHelper, getSearch());
                entries.addAll(singles);
                entries.addAll(recurrings);
            } else {
                // Replaces the passed list rather than adding to it, which is why callers use the
                // returned list.
                entries = datasource.getThisMonthsEntries(mDateHelper);
            }

            Collections.sort(entries, new SortList(mDateHelper, sortOrder));
        }

        return entries;
    }

    /**
     * Runs on the UI thread and builds a new layout manager on every refresh, so the saved scroll
     * state must be restored afterwards. Exceptions are logged and swallowed.
     */
    private void setupAdapter(final ArrayList<Integer> headerPositions, boolean useDragnDrop) {
        try {

            final int numColumns = getNumColumns();

            mEntryListAdapter.setColumns(numColumns);

            GridLayoutManager layoutManager = new GridLayoutManager(mRecyclerView.getContext(), numColumns);

            setupSpan(numColumns, layoutManager, headerPositions);

            mRecyclerView.setLayoutManager(layoutManager);

            mRecyclerView.setAdapter(mEntryListAdapter);

            // Because the caller passes the bottom-navigation preference, this branch depends on
            // that setting.
            if (useDragnDrop) {
                mCallback = new ItemTouchHelperCallback(getActivity(), useDragnDrop);
                // The helper of the previous refresh leaves the list before the new one attaches.
                if (mItemTouchHelper != null) mItemTouchHelper.attachToRecyclerView(null);
                mItemTouchHelper = new ItemTouchHelperExtension(mCallback);
                mEntryListAdapter.setItemTouchHelperExtension(mItemTouchHelper);
                mItemTouchHelper.attachToRecyclerView(mRecyclerView);
            }

            mEntryListAdapter.notifyDataSetChanged();

            // Restored after the adapter is set, so the saved position applies to the new data.
            if (mListState != null) {
                layoutManager.onRestoreInstanceState(mListState);
            }

            Util.handleElevation(mRecyclerView, getActivity());

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                Log.e("TorteRia", ex.getMessage());
            }
        }
    }

    /**
     * Signed sum over entries whose transfer flag is 0 and whose category is found in the month's
     * category list: expense categories subtract and others add. Example: income 50 and expense 20
     * gives 30; an entry with an unknown category adds nothing.
     */
    private double getTotal(ArrayList<Entry> entries, MyDataSource datasource) {
        double total = 0;
        ArrayList<Category> catList = datasource.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());

        for (Entry entry : entries) {
            if (entry.getIsTransfer() == 0) {
                for (Category cat : catList) {
                    if (cat.getUuid().equals(entry.getCategoryUuid())) {
                        if (cat.getIsExpense() != 0) {
                            total -= entry.getValue();
                        } else {
                            total += entry.getValue();
                        }

                        break;
                    }
                }
            }
        }

        return total;
    }

    /**
     * Rows listed in headerPositions span all columns and every other row one column. Example with
     * 2 columns: the total and section headers take a full row, and the entries pair up.
     */
    private void setupSpan(final int numColumns, GridLayoutManager layoutManager, final ArrayList<Integer> headerPositions) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                for (Integer pos : headerPositions) {
                    // pos is unboxed for the comparison, so values are compared, not Integer
                    // references.
                    if (pos == position) {
                        return numColumns;
                    }
                }

                return 1;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Copies the activity's start of month into the fragment's own DateHelper, so the list shows
     * the month the activity held when the view was created. The theme is set before inflating,
     * and refresh starts before the help card and swipe setup but finishes later on the worker
     * thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity main = (MainActivity) getActivity();

        mDateHelper = new DateHelper(main);
        Date first = new Date();
        first.setTime(main.getDateHelper().getStartOfMonthWithoutOffset());
        mDateHelper.setFirstOfCurrentMonth(first);

        ThemeSetter.setTheme(getActivity());

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_search, container, false);

        mRecyclerView = view.findViewById(R.id.gridViewSearch);

        boolean showSeparator = PrefHelper.readPrefBool(getActivity(), "pref_show_separator", false);

        if (showSeparator) {
            // Added to the newly inflated RecyclerView on each onCreateView; a single-column
            // layout is passed as a flag to the decoration.
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(Util.computePixel(getActivity(), 1), getNumColumns() == 1));
        }

        refresh(view);

        HelpCard.setupHelp(view, getActivity(), R.id.layoutHelp2, R.id.buttonOK2, "pref_show_help_2");

        Util.setUpHidingFloatingActionMenu(main, mRecyclerView);

        Util.setupSwipeRefresh(view, getActivity());

        return view;
    }

    /**
     * Tries the localized message, then the plain message, then a generic error string, skipping
     * null or empty ones.
     */
    private void showEx(Exception ex) {
        String msg = ex.getLocalizedMessage();
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        } else {
            msg = ex.getMessage();
            if (msg != null && msg.length() > 0) {
                showToast(msg);
            } else {
                showToast(getString(R.string.unknown_error));
            }
        }
    }

    /**
     * Posts to the UI thread, so worker threads may call it; the toast is long and centred.
     */
    public void showToast(final String toast) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });
    }

    @Override
    public void onPause() {
        // Saves the scroll position before the view can go away, so the next refresh can restore
        // it.
        saveStateRunnable.run();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Entry mode "10" gives 1, and so does a portrait phone unless the mode is "20". Otherwise
     * landscape gives 3 on a 10-inch tablet and 2 elsewhere, and portrait gives 2 on the three
     * known sizes and 1 on others. Example: portrait phone with mode "20" gives 2. Any exception
     * gives 1.
     */
    public int getNumColumns() {
        try {
            String deviceSize = getResources().getString(R.string.deviceSize);
            String newEntryMode = PrefHelper.readPref(getActivity(), "pref_ent_mode");

            if (newEntryMode == null) {
                newEntryMode = "";
            }

            boolean force1Column = (!newEntryMode.equals("20") &&
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && deviceSize.equals("Phone"));

            if (newEntryMode.equals("10") || force1Column) {
                return 1;
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (deviceSize.equals("Phone")) {
                        return 2;
                    } else if (deviceSize.equals("7inchTablet")) {
                        return 2;
                    } else if (deviceSize.equals("10inchTablet")) {
                        return 3;
                    } else {
                        return 2;
                    }
                } else {
                    if (deviceSize.equals("Phone")) {
                        return 2;
                    } else if (deviceSize.equals("7inchTablet")) {
                        return 2;
                    } else if (deviceSize.equals("10inchTablet")) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            }

        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * True only for a phone in portrait with more than one column, which under getNumColumns needs
     * entry mode "20".
     */
    private boolean isPortraitPhone() {
        boolean isPortraitPhone = false;

        String deviceSize = getResources().getString(R.string.deviceSize);

        if (deviceSize.equals("Phone")) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (getNumColumns() > 1) {
                    isPortraitPhone = true;
                }
            }
        }

        return isPortraitPhone;
    }
}
