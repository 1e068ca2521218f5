/*
 * Shows one row per account with its balance at the start of the current month, today, and at
 * month end, and lets the user rename an account, set or recompute its start balance, search its
 * entries, or delete it. loadList reads accounts, stored month starts and this month's entries on
 * a background thread, folds the entries into per-account arrays, then posts a Runnable to the UI
 * thread that rebuilds the rows. onResume and refresh both go through loadList, and the edit
 * dialog and delete confirmation write through MyDataSource and then call refresh so the rows pick
 * up the change. mDateHelper, set in onCreateView, decides which month every query and balance
 * uses, so onCreateView has to run before any load.
 */
package de.torteria.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class FragmentAccounts extends FragmentInfoBase {
    private static int MAX_ACCOUNTS = 20;
    /**
     * Keeps a second popup menu from opening while one is showing; it is shared by all rows, set
     * when a row's edit button opens a popup and cleared when an item is picked or the popup is
     * dismissed.
     */
    private boolean contextMenuActive = false;

    /**
     * All database work runs on a new thread and views are touched only inside runOnUiThread;
     * theView must be the fragment's inflated root because the UI step looks up R.id.accounts in
     * it. Each call starts its own thread, and each UI step clears the list before adding rows.
     */
    private void loadList(final View theView) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                MyDataSource ds = MyDataSource.createOpenInstance(getActivity());
                try {
                    ArrayList<Account> accounts = ds.getAllAccounts();
                    // The four arrays run parallel to accounts: index i belongs to the i-th
                    // account in getAllAccounts order, and the UI loop below reads them with its
                    // own counter in the same order.
                    double[] startBalances = new double[accounts.size()];
                    double[] todayBalances = new double[accounts.size()];
                    double[] endOfMonthBalances = new double[accounts.size()];
                    boolean[] startbalmanual = new boolean[accounts.size()];
                    int i = 0;
                    for (Account acc : accounts) {
                        // The stored start balance for the first day of the current month seeds
                        // start, today and end-of-month alike; with no MonthStart row the account
                        // starts at 0 and is not marked manual.
                        MonthStart mon = ds.getMonthStart(acc.getUuid(), mDateHelper.getFirstOfMonthWithoutOffset());
                        double bal = 0;
                        startbalmanual[i] = false;
                        if (mon != null) {
                            bal = mon.getBalance();
                            startbalmanual[i] = mon.isManuallyChanged();
                        }
                        startBalances[i] = bal;
                        todayBalances[i] = bal;
                        endOfMonthBalances[i] = bal;
                        i++;
                    }

                    AccountMap accMap = new AccountMap(ds);

                    ArrayList<Entry> entrysMonth = ds.getThisMonthsEntries(mDateHelper);
                    ArrayList<Category> categories = ds.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());
                    ArrayList<ChartItem> pieDataExpense = new ArrayList<>();
                    ArrayList<ChartItem> pieDataIncome = new ArrayList<>();
                    // Each entry of the month moves the month-end balance, but it moves today's
                    // balance only when its date in this month is not after
                    // mDateHelper.getToday(), compared as millisecond times. Example: start 100,
                    // an expense of 30 dated the 20th, today the 10th, gives today 100 and end of
                    // month 70.
                    for (Entry ent : entrysMonth) {
                        // A transfer subtracts its value from the account matching getAccountUuid
                        // and adds it to the account matching getAccountUuid2; both checks run for
                        // every account, so a transfer whose two uuids name the same account nets
                        // to zero.
                        if (ent.getIsTransfer() == 1) {
                            int j = 0;
                            for (Account acc : accounts) {
                                if (acc.getUuid().equals(ent.getAccountUuid())) {
                                    endOfMonthBalances[j] -= ent.getValue();
                                    if (mDateHelper.getToday() >= ent.getDateInCurrentMonth().getTime())
                                        todayBalances[j] -= ent.getValue();

                                }
                                if (acc.getUuid().equals(ent.getAccountUuid2())) {
                                    endOfMonthBalances[j] += ent.getValue();
                                    if (mDateHelper.getToday() >= ent.getDateInCurrentMonth().getTime())
                                        todayBalances[j] += ent.getValue();
                                }
                                j++;
                            }
                        } else {
                            // A normal entry takes its sign from its category: categories with
                            // getIsExpense() == 1 subtract, all others add. An entry with a null
                            // category uuid, or one matching no category of this month, leaves
                            // every balance unchanged.
                            for (Category cat : categories) {
                                if (ent.getCategoryUuid() != null) {
                                    if (ent.getCategoryUuid().equals(cat.getUuid())) {
                                        int j = 0;
                                        for (Account acc : accounts) {
                                            if (acc.getUuid().equals(ent.getAccountUuid())) {
                                                if (cat.getIsExpense() == 1) {
                                                    endOfMonthBalances[j] -= ent.getValue();
                                                    if (mDateHelper.getToday() >= ent.getDateInCurrentMonth().getTime())
                                                        todayBalances[j] -= ent.getValue();
                                                } else {
                                                    endOfMonthBalances[j] += ent.getValue();
                                                    if (mDateHelper.getToday() >= ent.getDateInCurrentMonth().getTime())
                                                        todayBalances[j] += ent.getValue();
                                                }
                                            }
                                            j++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Collections.sort(pieDataExpense);
                    Collections.sort(pieDataIncome);
                    int count = 0;
                    for (ChartItem ent : pieDataExpense) {
                        if (count == 10)
                            break;
                        count++;
                    }
                    count = 0;
                    for (ChartItem ent : pieDataIncome) {
                        if (count == 10)
                            break;
                        count++;
                    }
                    // The currency format is fetched on the worker thread and captured, together
                    // with the balance arrays, by the UI Runnable.
                    final NumberFormat nf_out = Util.getCurrencyFormat(getActivity());
                    // Views may only be changed on the main thread, so the row building is posted
                    // there. If the fragment is no longer attached, getActivity() returns null and
                    // the resulting exception is caught below, so no rows are built.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LinearLayout layout = theView.findViewById(R.id.accounts);
                                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                // Clearing first means a repeated load replaces the rows instead
                                // of appending a second set.
                                layout.removeAllViews();

                                // This counter restarts at 0 and advances once at the end of each
                                // row, which keeps each row on the same array index as in the
                                // computing loop.
                                int i = 0;

                                for (final Account acc : accounts) {
                                    View v = vi.inflate(R.layout.account_item, null);
                                    TextView name = v.findViewById(R.id.textViewAccountName);
                                    TextView end = v.findViewById(R.id.tvEndOfMonth);
                                    TextView today = v.findViewById(R.id.tvToday);
                                    TextView start = v.findViewById(R.id.tvStartOfMonth);
                                    final ImageButton contextm_button = v.findViewById(R.id.buttonEditAcc);
                                    View lay = v.findViewById(R.id.accountLayout);
                                    // Tapping anywhere on the row opens the same edit dialog as
                                    // the menu's edit item.
                                    lay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            updateAccount(acc.getUuid());
                                        }
                                    });

                                    name.setText(acc.getName());
                                    start.setText(nf_out.format(startBalances[i]));
                                    // Negative balances get COLOR_EXPENSE and zero or positive
                                    // ones COLOR_INCOME; the today and end-of-month columns follow
                                    // the same rule.
                                    start.setTextColor(startBalances[i] < 0 ? COLOR_EXPENSE : COLOR_INCOME);
                                    // Bold italic marks a start balance stored with the
                                    // manually-changed flag, as the OK button of the edit dialog
                                    // stores it; the recompute button stores it without the flag.
                                    if (startbalmanual[i]) {
                                        start.setTypeface(start.getTypeface(), Typeface.BOLD_ITALIC);
                                    }
                                    today.setText(nf_out.format(todayBalances[i]));
                                    today.setTextColor(todayBalances[i] < 0 ? COLOR_EXPENSE : COLOR_INCOME);
                                    end.setText(nf_out.format(endOfMonthBalances[i]));
                                    end.setTextColor(endOfMonthBalances[i] < 0 ? COLOR_EXPENSE : COLOR_INCOME);

                                    // Add whole View to your layout
                                    layout.addView(v);

                                    contextm_button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View view) {
                                            // A tap while a popup is already open does nothing, so
                                            // two menus for different rows can't be open together.
                                            if (!contextMenuActive) {
                                                contextMenuActive = true;
                                                // The account whose uuid is "0" gets the menu
                                                // without a delete item; every other account gets
                                                // edit and delete.
                                                PopupMenu popup = new PopupMenu(getActivity(), contextm_button);
                                                //Inflating the Popup using xml file
                                                if (!acc.getUuid().equals("0"))
                                                    popup.getMenuInflater().inflate(R.menu.account_menu_edit_del, popup.getMenu());
                                                else
                                                    popup.getMenuInflater().inflate(R.menu.account_menu_edit, popup.getMenu());
                                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                    @Override
                                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                                        handleAccountPopupMenu(menuItem, acc.getUuid(), acc.getName());
                                                        // The flag is cleared here as well as on dismiss so
                                                        // a new menu can be opened after an item is chosen.
                                                        contextMenuActive = false;
                                                        return true;
                                                    }
                                                });
                                                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(PopupMenu popupMenu) {
                                                        contextMenuActive = false;
                                                    }
                                                });
                                                popup.show();
                                            }
                                        }
                                    });
                                    i++;
                                }

                                // The scroll view is looked up through the activity rather than
                                // theView, so it is found wherever it sits in the activity's
                                // hierarchy.
                                NestedScrollView nsv = getActivity().findViewById(R.id.nsv);
                                Util.handleElevation(nsv, getActivity());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ds.close();
                }
            }
        });
        t.start();
    }

    /**
     * Copies the month shown by MainActivity's DateHelper into a fresh DateHelper owned by this
     * fragment; all later queries here use that copy, taken once each time the view is created.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DateHelper dh = ((MainActivity) getActivity()).getDateHelper();
        mDateHelper = new DateHelper(getActivity());
        Date date = new Date();
        date.setTime(dh.getStartOfMonthWithoutOffset());
        mDateHelper.setFirstOfCurrentMonth(date);
        super.onCreate(savedInstanceState);
        View result = inflater.inflate(R.layout.fragment_accounts, container, false);

        setHasOptionsMenu(true);

        NestedScrollView nsv = result.findViewById(R.id.nsv);
        nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down hides the floating action menu; scrolling up, or a change with no
                // vertical movement, shows it again.
                if (scrollY > oldScrollY) {
                    // Scroll Down
                    Util.makeFloatingActionMenuInvisible((MainActivity) getActivity());
                } else {
                    // Scroll Up
                    Util.makeFloatingActionMenuVisible((MainActivity) getActivity());
                }
            }
        });

        return result;
    }



    /**
     * Any exception while starting the load is swallowed so resume still reaches super.onResume();
     * failures inside the worker thread are caught there.
     */
    public void onResume() {
        try {
            loadList(getView());
        } catch (Exception e) {

        }
        super.onResume();
    }

    /**
     * Used after edits and deletes to rebuild the rows from the database with the current view.
     */
    public void refresh() {
        loadList(getView());
    }

    /**
     * Dispatches a popup item for one account; search passes the account name to MainActivity, and
     * that case continues into default, which does nothing more.
     */
    private void handleAccountPopupMenu(MenuItem item, String accuuid, String accname) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                deleteAccount(accuuid);
                break;
            case R.id.menu_edit:
                updateAccount(accuuid);
                break;
            case R.id.menu_search:
                MainActivity a = (MainActivity) getActivity();
                a.searchAccountEntries(accname);
            default:
                break;
        }
    }

    /**
     * Builds the edit dialog in code: a name field, a start balance field, a sign toggle and a
     * button that recomputes the start balance from the previous month. The ds opened here is
     * closed in the finally block as soon as the dialog is shown, before any button can be
     * pressed, so every listener opens and closes its own MyDataSource. Only
     * Resources.NotFoundException is caught; other exceptions leave the method after ds is closed.
     */
    private void updateAccount(final String accuuid) {
        final MyDataSource ds = MyDataSource.createOpenInstance(getActivity());
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Util.setDialogTitle(builder, getString(R.string.edit_acc), getActivity());
            final TextView tv1 = new TextView(getActivity());
            tv1.setText(R.string.acc_name);
            final TextView tv2 = new TextView(getActivity());
            tv2.setText(R.string.start_balance);

            final EditText et = new EditText(getActivity());
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            et.setSelectAllOnFocus(true);
            et.setHint(R.string.acc_name);

            final EditText etStartBalance = new EditText(getActivity());
            etStartBalance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            etStartBalance.setSelectAllOnFocus(true);

            final MaterialButton plusminusbtn = new MaterialButton(getActivity());
            plusminusbtn.setText("+/-");

            final MaterialButton btntransfer = new MaterialButton(getActivity());
            btntransfer.setText(getResources().getString(R.string.menu_transfer_balance));


            AccountMap accounts = new AccountMap(ds);

            final Account acc = accounts.get(accuuid);

            MonthStart mon = ds.getMonthStart(acc.getUuid(), mDateHelper.getFirstOfMonthWithoutOffset());

            et.setText(acc.getName());

            // A plain locale number format with no grouping and at most two fraction digits puts a
            // bare editable number in the field, such as 1234.5 rather than 1,234.5, with the
            // locale's decimal separator.
            final NumberFormat nf_out = NumberFormat.getNumberInstance();
            nf_out.setGroupingUsed(false);
            nf_out.setMaximumFractionDigits(2);

            // Without a stored start for this month the field starts at 0.
            if (mon != null) {
                etStartBalance.setText(nf_out.format(mon.getBalance()));
            } else {
                etStartBalance.setText(nf_out.format(0));
            }
            etStartBalance.setHint(R.string.edit_start_balance);

            LinearLayout lay = new LinearLayout(getActivity());
            lay.setOrientation(LinearLayout.VERTICAL);


            // params carries the label margins (left 3, top 16) and params2 none, so labels get
            // space above them while fields and buttons sit directly below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lay.setPadding(Util.computePixel(getActivity(), 20), 0, Util.computePixel(getActivity(), 20), 0);
            params.setMargins(Util.computePixel(getActivity(), 3), Util.computePixel(getActivity(), 16), 0, 0);

            lay.addView(tv1, params);
            lay.addView(et, params2);
            lay.addView(tv2, params);
            lay.addView(etStartBalance, params2);
            lay.addView(plusminusbtn, params2);
            lay.addView(btntransfer, params2);


            builder.setView(lay);
            // OK saves the name first, then stores the typed start balance flagged as manually
            // changed: an existing MonthStart for this account and month is updated, otherwise one
            // is created. updateFutureBalances is called after that write with this month's first
            // day, and then both this list and the activity refresh.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    final MyDataSource ds = MyDataSource.createOpenInstance(getActivity());
                    try {
                        String accName = et.getText().toString();
                        acc.setName(accName);
                        ds.updateAccount(acc, false);

                        double startbalance = Util.getValueFromEditText(etStartBalance, getActivity());
                        MonthStart mon = new MonthStart();
                        mon.setBalance(startbalance);
                        mon.setUuidAccount(accuuid);
                        mon.setMonth(mDateHelper.getFirstOfMonthWithoutOffset());
                        mon.setChanged(new Date());
                        mon.setManuallyChanged(true);
                        MonthStart existing = ds.getMonthStart(mon.getUuidAccount(), mon.getMonth());
                        if (existing == null) {
                            ds.createMonthStart(mon);
                        } else {
                            // Copying the stored row's month keeps the update keyed to exactly the
                            // row that was found.
                            mon.setMonth(existing.getMonth());
                            ds.updateMonthStart(mon, false);
                        }

                        MyDataSource.updateFutureBalances(getActivity(), mDateHelper.getFirstOfMonthWithoutOffset(), true);
                        refresh();
                        MainActivity act = (MainActivity) getActivity();
                        act.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ds.close();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Do nothing.
                }
            });
            final AlertDialog dialog = builder.create();
            // The window pans instead of resizing when the keyboard appears, and the keyboard is
            // shown as soon as the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Flips the sign of the value currently in the field, for example 25.5 becomes -25.5
            // and 0 stays 0; nothing is saved until a button stores it.
            plusminusbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    double currentVal = Util.getValueFromEditText(etStartBalance, getActivity());
                    double newVal = 0 - currentVal;
                    etStartBalance.setText(nf_out.format(newVal));
                }
            });
            // Saves the name, then replaces this month's start balance with the previous month's
            // computed end balance, flagged as not manually changed, so any number typed into the
            // balance field is ignored. This is a plain button inside the dialog, not one of its
            // own buttons, so it has to dismiss the dialog itself.
            btntransfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final MyDataSource ds = MyDataSource.createOpenInstance(getActivity());

                    try {
                        String accName = et.getText().toString();
                        acc.setName(accName);
                        ds.updateAccount(acc, false);

                        double startbalance = getPreviousEndBalanceForAccount(ds, mDateHelper.getFirstOfMonthWithoutOffset(), acc);
                        MonthStart mon = new MonthStart();
                        mon.setBalance(startbalance);
                        mon.setUuidAccount(accuuid);
                        mon.setMonth(mDateHelper.getFirstOfMonthWithoutOffset());
                        mon.setChanged(new Date());
                        mon.setManuallyChanged(false);
                        MonthStart existing = ds.getMonthStart(mon.getUuidAccount(), mon.getMonth());
                        if (existing == null) {
                            ds.createMonthStart(mon);
                        } else {
                            mon.setMonth(existing.getMonth());
                            ds.updateMonthStart(mon, false);
                        }

                        MyDataSource.updateFutureBalances(getActivity(), mDateHelper.getFirstOfMonthWithoutOffset(), true);
                        refresh();
                        MainActivity act = (MainActivity) getActivity();
                        act.refresh();
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ds.close();
                    }
                }
            });
            dialog.show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            ds.close();
        }
    }

    /**
     * Computes the end balance of the month before month for one account: it starts from that
     * month's stored start balance, or 0 without one, and applies every entry of that month
     * regardless of today's date. Example: start 200, an income of 50, an expense of 80 and a
     * transfer out of 20 give 150.
     */
    private double getPreviousEndBalanceForAccount(MyDataSource ds, Date month, Account acc) {
        DateHelper dh = new DateHelper(getActivity());
        dh.setFirstOfCurrentMonth(month);
        // month is expected to be a first-of-month date; the helper is moved back one month so
        // categories, entries and the stored start all come from the previous month.
        dh.addMonth(-1);
        ArrayList<Category> categorys = ds.getAllCategories(dh.getFirstOfMonthWithoutOffset());
        ArrayList<Entry> entrys = ds.getThisMonthsEntries(dh);
        MonthStart monthstart = ds.getMonthStart(acc.getUuid(), dh.getFirstOfMonthWithoutOffset());
        double ret = 0;
        if (monthstart != null) {
            ret = monthstart.getBalance();
        }

        for (Entry entry : entrys) {
            // A normal entry counts only for its own account, and its sign comes from the first
            // category whose uuid matches; an entry with no matching category changes nothing.
            if (entry.getIsTransfer() == 0) {
                if (entry.getAccountUuid().equals(acc.getUuid())) {
                    for (Category ca : categorys) {
                        if (entry.getCategoryUuid() != null && entry.getCategoryUuid().equals(ca.getUuid())) {
                            if (ca.getIsExpense() == 1) {
                                ret -= entry.getValue();
                            } else {
                                ret += entry.getValue();
                            }
                            // only the first matching category counts
                            break;
                        }
                    }
                }
            } else {
                // Outgoing and incoming transfers are checked separately, so a transfer from and
                // to the same account adds nothing.
                if (entry.getAccountUuid().equals(acc.getUuid())) {
                    ret -= entry.getValue();
                }
                if (entry.getAccountUuid2().equals(acc.getUuid())) {
                    ret += entry.getValue();
                }
            }
        }
        return ret;
    }

    /**
     * Asks a yes/no question first; only on yes is the account looked up by uuid, deleted through
     * its own MyDataSource and the list rebuilt. Unlike the edit paths, this does not call
     * MainActivity.refresh.
     */
    private void deleteAccount(final String accuuid) {
        MsgBox.ask(getActivity(), getString(R.string.del_account), getString(android.R.string.yes),
                getString(android.R.string.no), new Runnable() {
                    public void run() {
                        MyDataSource ds = MyDataSource.createOpenInstance(getActivity());
                        try {
                            AccountMap accounts = new AccountMap(ds);
                            Account delacc = accounts.get(accuuid);
                            ds.deleteAccount(delacc);
                            refresh();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            ds.close();
                        }
                    }
                }, null);
    }
}
