/*
 * Shows the month's categories as a grid of cards, split into an expense section and an income
 * section, each opened by a full-width header row carrying that section's total. refresh reads the
 * categories and their sums on a worker thread. prepareItemList inserts the two headers, and
 * createListItems turns every row into display data. The UI thread then installs a fresh adapter
 * and touch helper. The grid's scroll state is kept in mListState by saveStateRunnable on pause
 * and on state save, and it is reapplied after each reload.
 */
package de.torteria.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

public class FragmentMain extends Fragment {

    /**
     * True from the moment a category's popup menu is built until an item is chosen or the popup
     * is dismissed.
     */
    private boolean contextMenuActive = false;
    /**
     * Replaced by a new adapter on every refresh: it is assigned on the worker thread and attached
     * to the grid on the UI thread.
     */
    CategoryListAdapter mAdapter = null;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mManager;
    /**
     * Own date range, set in onCreateView to the start of the month currently selected in
     * MainActivity. It is used for the category sums and is handed to the adapter and to the popup
     * handler.
     */
    private DateHelper mDateHelper;

    /**
     * Saved layout-manager state of the grid. saveStateRunnable writes it, and it is stored under
     * the key "myState". It is reapplied after each reload, so the scroll position survives a
     * refresh.
     */
    private Parcelable mListState;
    private ItemTouchHelperCallbackCategories mCallback;
    private ItemTouchHelperExtension mItemTouchHelper;

    public DateHelper getDateHelper() {
        return mDateHelper;
    }

    /**
     * Uses the fragment's current root view; the load runs asynchronously, so the grid changes
     * later, not on return.
     */
    public void refresh() {
        refresh(getView());
    }

    /**
     * Builds one row per entry of main, taking its sum from mainSums at the same index, so
     * mainSums must be at least as long as main. Header entries become SEPARATOR rows with only name
     * and sum set; all others become ITEM rows.
     */
    private ArrayList<CategoryListItem> createListItems(ArrayList<Category> main, ArrayList<Double> mainSums) {
        ArrayList<CategoryListItem> result = new ArrayList<>();

        // Index into mainSums; it advances once per entry, so each row reads the sum stored at its
        // own position.
        int counter = 0;
        NumberFormat formatter = Util.getCurrencyFormat(getActivity());

        // The expense color marks a sum that exceeds its budget; the primary text color is used
        // otherwise.
        int color = Util.getColorExpense(getContext());
        int colorSum = Util.getTextColorPrimary(getContext());

        for (Category cat: main) {
            CategoryListItem item = new CategoryListItem();
            if (cat.isHeader) {
                item.name = cat.getCategory();
                item.itemType = CategoryListItem.SEPARATOR;
                // Header rows only carry a label and the section total computed in
                // prepareItemList.
                item.sum = formatter.format(mainSums.get(counter).doubleValue());
            }
            else {
                item.itemType = CategoryListItem.ITEM;
                item.name = cat.getCategory();
                String firstLetter = "";
                // An empty name yields an empty first letter instead of letting substring fail.
                if (item.name.length() > 0) {
                    firstLetter = item.name.substring(0, 1);
                }
                item.textDrawable = TextDrawable.builder()
                        .buildRound(firstLetter, (int)cat.getColor());
                item.category = cat;
                item.color = (int)cat.getColor();
                long isExpense = cat.getIsExpense();
                item.type = getResources().getString(isExpense != 0 ? R.string.exp : R.string.inc);
                double curSum = mainSums.get(counter);
                double restSum = cat.getBudget() - curSum;
                item.budget = formatter.format(cat.getBudget());
                // With a positive budget and the show_rest preference set, the card shows what is
                // left. For example, budget 200 and spent 250 show -50 under the remaining label;
                // otherwise the amount spent so far is shown under the current label.
                if (cat.getBudget() > 0 && PrefHelper.readPrefBool(getActivity(), "show_rest", false)) {
                    item.sum = formatter.format(restSum);
                    item.totalLabel = getResources().getString(R.string.remaining2);
                }
                else {
                    item.sum = formatter.format(curSum);
                    item.totalLabel = getResources().getString(R.string.current2);
                }
                // The budget area is hidden for categories without a budget and for every income
                // category.
                if (cat.getBudget() == 0 || cat.getIsExpense() == 0) item.visibilityBudget = View.INVISIBLE;
                item.budgetLabel = getResources().getString(R.string.budget2);
                // The progress bar works in whole units, so a budget of 199.6 becomes 200. A sum
                // above the budget gives progress larger than progressMax.
                int budgetInt = (int) Math.round(cat.getBudget());
                int sumInt = (int) Math.round(curSum);
                item.progressMax = budgetInt;
                item.progress = sumInt;

                // Only a positive budget can be exceeded; budget 200 and sum 200.01 switch to the
                // expense color.
                if (cat.getBudget() > 0 && curSum > cat.getBudget()) item.sumTextColor = color;
                else item.sumTextColor = colorSum;
            }

            result.add(item);

            counter++;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_main_new, container, false);
        try {
            // The host must be MainActivity, whose DateHelper supplies the month to copy.
            MainActivity activity = (MainActivity) this.getActivity();
            mDateHelper = new DateHelper(activity);
            Date temp = new Date();
            temp.setTime(activity.getDateHelper().getStartOfMonthWithoutOffset());
            mDateHelper.setFirstOfCurrentMonth(temp);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.gridView);
            // The column count is read once here; the span lookup and the adapter ask
            // getNumColumns again later.
            mManager = new GridLayoutManager(mRecyclerView.getContext(), getNumColumns());
            mRecyclerView.setLayoutManager(mManager);
            // Spacing decoration is added only with the separator preference on; the flag tells it
            // whether the grid has a single column.
            if (PrefHelper.readPrefBool(getActivity(), "pref_show_separator", false)) {
                mRecyclerView.addItemDecoration(new SpacesItemDecoration(Util.computePixel(getActivity(), 1), getNumColumns() == 1));
            }
            // Starts the asynchronous load; mManager must already exist, because the load installs
            // the span lookup on it.
            refresh(rootView);
            HelpCard.setupHelp(rootView, getActivity(), R.id.layoutHelp1, R.id.buttonOK1, "pref_show_help_1");
            Util.setUpHidingFloatingActionMenu(activity, mRecyclerView);
            Util.setupSwipeRefresh(rootView, activity);
        }
        catch (Exception ex) {
        }

        return rootView;
    }

    private void refresh(View rootView) {
        // Read on the calling thread and passed to the adapter created by the worker.
        boolean showBottomPanel = PrefHelper.readPrefBool(getActivity(), "use_bottom_navigation", true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Connection owned by this worker thread and closed at the end of run.
                MyDataSource db = new MyDataSource(getActivity());
                try {
                    db.open();

                    final ArrayList<CategoryListItem> items;
                    // Accounts and persons are initialized before any category sums are read.
                    db.initAccounts(getActivity());
                    db.initPersons(getActivity());
                    int colsCount = getNumColumns();
                    boolean showIncome =PrefHelper.readPrefBool(getActivity(), "income_above_expense", false);
                    ArrayList<Category> cats = db.getAllCategories(showIncome, mDateHelper.getFirstOfMonthWithoutOffset());
                    ArrayList<Double> catSums = new ArrayList<>();
                    // One sum query per category, kept in a parallel list with the same indices as
                    // cats.
                    for (Category cat : cats) {
                        double sumForCat = db.getSumForCategory(cat.getUuid(), mDateHelper);
                        catSums.add(sumForCat);
                    }

                    ArrayList<Category> cats2 = new ArrayList<>();
                    ArrayList<Double> catSums2 = new ArrayList<>();

                    // Fills cats2 and catSums2 with header rows added and returns the index of the
                    // second header.
                    int headerPos = prepareItemList(showIncome, cats, catSums, cats2, catSums2);

                    // Set before the adapter is attached, so the first layout already gives header
                    // rows their full width.
                    setupSpanSizeLookup(colsCount, headerPos, mManager);

                    items = createListItems(cats2, catSums2);

                    // The adapter starts empty; its rows are set on the UI thread when it is
                    // attached.
                    mAdapter = new CategoryListAdapter(getActivity(), new ArrayList<CategoryListItem>(), getDateHelper(),
                            isPortraitPhone(), showBottomPanel, getNumColumns(), saveStateRunnable);


                    // Views may only be changed on the UI thread, so attaching, touch handling and
                    // state restore are posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                mRecyclerView.setAdapter(mAdapter);
                                mAdapter.setListItems(items);
                                mAdapter.notifyDataSetChanged();
                                boolean showBottomPanel = PrefHelper.readPrefBool(getActivity(), "use_bottom_navigation", true);

                                // The touch callback gets the header index, the database and the
                                // same row list the adapter shows.
                                mCallback = new ItemTouchHelperCallbackCategories(headerPos, db, items, mAdapter, showBottomPanel);
                                mItemTouchHelper = new ItemTouchHelperExtension(mCallback);
                                mAdapter.setItemTouchHelperExtension(mItemTouchHelper);
                                mItemTouchHelper.attachToRecyclerView(mRecyclerView);
                                // Restored only after the new adapter has its rows, so the saved
                                // scroll position applies to the reloaded list.
                                if (mListState != null) {
                                    mManager.onRestoreInstanceState(mListState);
                                }

                                Util.handleElevation(mRecyclerView, getActivity());
                            } catch (Throwable error) {
                            }
                        }
                    });
                }
                catch(Throwable err) {}

                db.close();
            }
        });
        thread.start();
    }

    /**
     * True only on a phone in portrait with more than one column. By getNumColumns, that happens
     * only when pref_cat_mode is "20".
     */
    private boolean isPortraitPhone() {
        String size = getResources().getString(R.string.deviceSize);
        boolean isSmallDevice = size.equals("Phone");
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        return isSmallDevice && isPortrait && getNumColumns() > 1;
    }

    /**
     * Copies src and srcSums into cats and catSums with two header rows added, and returns the
     * index of the second header. For example, with showIncome false and src [E1, E2, I1], the
     * output is [expense header, E1, E2, income header, I1] and the result is 3. When src holds
     * only one kind, no second header is added and 0 is returned.
     */
    private int prepareItemList(boolean showIncome, ArrayList<Category> src, ArrayList<Double> srcSums, ArrayList<Category> cats, ArrayList<Double> catSums) {
        // Totals per kind for the header rows; a category counts as expense here only when its
        // flag is exactly 1.
        double sumInc = 0;
        double sumExp = 0;

        for (int i=0; i<src.size(); i++) {
            Category curCat = src.get(i);
            double sumCat = srcSums.get(i);
            if (curCat.getIsExpense() == 1) sumExp = sumExp + sumCat;
            else sumInc = sumInc + sumCat;
        }

        //Erster Header: Einnahmen wenn income above expense, sonst Ausgaben
        int headerPos1 = 0;

        Category tempCat = new Category();
        tempCat.setCategory(getResources().getString(showIncome ? R.string.inc : R.string.exp));
        tempCat.setHeader(true);
        cats.add(tempCat);
        catSums.add(showIncome ? sumInc : sumExp);
        boolean catAdded = false;
        // Counts rows added after the first header, so pos+1 is the index the second header takes.
        int pos =0;

        for (int i=0; i<src.size(); i++) {
            Category curCat = src.get(i);

            //komme ich beim ersten eintrag der anderen Seite an (exp vs inc), dann zweiten Header einfügen
            if (!catAdded && ((showIncome && 0 != curCat.getIsExpense()) || (!showIncome && 0 == curCat.getIsExpense()))) {
                // catAdded limits this to once, at the first category of the other kind, so src
                // must list all categories of one kind before the other.
                headerPos1 = pos+1;

                tempCat = new Category();
                tempCat.setCategory(getResources().getString(showIncome ? R.string.exp : R.string.inc));
                tempCat.setHeader(true);
                cats.add(tempCat);
                catSums.add(showIncome ? sumExp : sumInc);

                catAdded = true;
                pos++;
            }

                // Every source category is copied with its own sum, keeping the order of src.
                pos++;
                cats.add(curCat);
                catSums.add(srcSums.get(i));

        }

        return headerPos1;
    }

    private void handleDeviceSize(RecyclerView lv) {
        //Bei einem Tablet nicht über die ganze Breite gehen sondern 600dp setzen
        String size = getResources().getString(R.string.deviceSize);
        boolean isLargeScreenDevice = size.equals("7inchTablet") || size.equals("10inchTablet");
        if (isLargeScreenDevice) {
            DisplayMetrics displayMetrics = new DisplayMetrics();            
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Pixel width is density times 600, rounded up; a density of 2.0 gives 1200 px. Other
            // device sizes keep their layout width.
            float scaleFactor = displayMetrics.density;
            int px = (int) Math.ceil(scaleFactor * 600);
            ViewGroup.LayoutParams params = lv.getLayoutParams();
            params.width = px;
            lv.setLayoutParams(params);
        }
    }

    /**
     * Header rows at position 0 and headerPos1 span every column; all other rows take one. With 2
     * columns and headerPos1 3, positions 0 and 3 get span 2. With a single column nothing is set.
     * Without a second header headerPos1 is 0, so only the first row spans.
     */
    private void setupSpanSizeLookup(final int colsCount, final int headerPos1, GridLayoutManager manager) {
        if (colsCount > 1)
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (position == 0 || position == headerPos1 ? colsCount : 1);
                }
            });
    }

    /**
     * Returns 1 when pref_cat_mode is "10", or on a portrait phone unless it is "20". Otherwise
     * landscape gives 3 on a 10 inch tablet and 2 for any other size, and portrait gives 2 for the
     * three known sizes. An unknown size in portrait, or any exception, ends at 1.
     */
    public int getNumColumns() {
        try {
            String size = getResources().getString(R.string.deviceSize);
            String fromPref = PrefHelper.readPref(getActivity(), "pref_cat_mode");
            // A missing preference is treated as empty, which matches neither "10" nor "20".
            if (fromPref == null) fromPref = "";
            boolean force1Column = fromPref.equals("10") || (!fromPref.equals("20") && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && size.equals("Phone"));

            if (force1Column) {
                return 1;
            }
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (size.equals("Phone")) return 2;
                if (size.equals("7inchTablet")) return 2;
                if (size.equals("10inchTablet")) return 3;
                return 2;
            } else {
                if (size.equals("Phone")) return 2;
                if (size.equals("7inchTablet")) return 2;
                if (size.equals("10inchTablet")) return 2;
            }
        }
        catch(Exception ex) {
        }

        return 1;
    }

    /**
     * Shows the first non-empty of the localized message and the plain message, falling back to a
     * generic error text.
     */
    private void showEx(Exception ex) {
        String msg = ex.getLocalizedMessage();
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        } else {
            String msg2 = ex.getMessage();
            if (msg2 != null && msg2.length() > 0) {
                showToast(msg2);
            } else {
                showToast(getString(R.string.unknown_error));
            }
        }
    }

    /**
     * Posts to the UI thread so worker threads can call it; the toast is long and centred.
     */
    public void showToast(final String toast)
    {
        getActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                Toast toastObj = Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG);
                toastObj.setGravity(Gravity.CENTER, 0, 0);
                toastObj.show();
            }
        });
    }

    /**
     * Finds the grid through the activity and stores its layout-manager state, doing nothing when
     * the grid or its manager is absent. It is also handed to each adapter, which can run it.
     */
    Runnable saveStateRunnable = new Runnable() {
        public void run() {
            RecyclerView grid = (RecyclerView) getActivity().findViewById(R.id.gridView);
            if (grid != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) grid.getLayoutManager();
                if (layoutManager != null) {
                    mListState = layoutManager.onSaveInstanceState();
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the current scroll state first, so the bundle holds the latest position.
        saveStateRunnable.run();
        outState.putParcelable("myState", mListState);
    }

    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);
        if (savedState != null) {
            // Only stored here; the next refresh applies it once the new adapter has its rows.
            mListState = savedState.getParcelable("myState");
        }
    }

    @Override
    public void onPause() {
        // Saved on pause so that a reload after returning restores the scroll position.
        saveStateRunnable.run();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuActive = true;
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // 25 ms vibration as feedback for the long press.
        vibrator.vibrate(25);

        // menuInfo must be an AdapterContextMenuInfo; its position selects the category from the
        // adapter currently on the grid.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RecyclerView grid = (RecyclerView) getActivity().findViewById(R.id.gridView);
        CategoryListAdapter adapter = (CategoryListAdapter) grid.getAdapter();
        final Category cat = adapter.getItem(info.position);

        // Popup anchored to the pressed view; the chosen item is passed with its category to
        // CategoryPopupMenuHandler.
        PopupMenu popup = new PopupMenu(getActivity(), info.targetView);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main_list_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                CategoryPopupMenuHandler.handlePopupMenu(mi, cat, getActivity(), mDateHelper, v);
                contextMenuActive = false;
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss(PopupMenu menu) {
                contextMenuActive = false;
            }
        });
        popup.show();
    }
}
