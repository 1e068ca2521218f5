/*
 * Holds month and until-today totals of income, expense and balance, computed from category sums.
 * computeSaldo adds each non-deleted category's sums to the income or expense fields according to
 * its expense flag, then adds the month-start balances of all accounts to get both balances; the
 * getters only read the results afterwards.
 */
package de.torteria.app;

import java.util.ArrayList;
import java.util.List;

public class Saldo {

    private double expenseMonth;
    private double incomeMonth;
    private double expenseToday;
    private double incomeToday;
    private double saldoMonth;
    private double saldoToday;

    public Saldo() {
        expenseMonth = 0;
        incomeMonth = 0;
        expenseToday = 0;
        incomeToday = 0;
        saldoMonth = 0;
        saldoToday = 0;
    }

    public double getExpenseMonth() {
        return expenseMonth;
    }

    public double getIncomeMonth() {
        return incomeMonth;
    }

    public double getExpenseToday() {
        return expenseToday;
    }

    public double getIncomeToday() {
        return incomeToday;
    }

    public double getSaldoMonth() {
        return saldoMonth;
    }

    public double getSaldoToday() {
        return saldoToday;
    }

    public void computeSaldo(MyDataSource datasource, DateHelper dateHelper, ArrayList<Category> categoryArray) {
        // Totals are added onto the current fields, so calling computeSaldo twice on one object
        // counts every sum twice; each computation needs a fresh Saldo.
        for (Category cat : categoryArray) {

            if (!cat.isDeleted()) {
                // Only a flag of exactly 1 counts as expense; any other value is treated as
                // income.
                if (cat.getIsExpense() == 1) {
                    expenseToday += datasource.getSumForCategoryUntilToday(cat.getUuid(), dateHelper);
                    expenseMonth += datasource.getSumForCategory(cat.getUuid(), dateHelper);
                } else {
                    incomeToday += datasource.getSumForCategoryUntilToday(cat.getUuid(), dateHelper);
                    incomeMonth += datasource.getSumForCategory(cat.getUuid(), dateHelper);
                }
            }
        }

        double startBalance = getStartSaldo(datasource, dateHelper);

        // Example: start balance 500, income 1200 and expense 300 give 1200 - 300 + 500 = 1400.
        saldoToday = incomeToday - expenseToday + startBalance;
        saldoMonth = incomeMonth - expenseMonth + startBalance;
    }

    public static double getStartSaldo(MyDataSource datasource, DateHelper dateHelper) {
        double saldo = 0;

        List<Account> accountList;

        accountList = datasource.getAllAccounts();

        for ( Account account : accountList) {
            // Each account adds its stored balance for the first of the dateHelper's month;
            // accounts without a month-start row add nothing.
            MonthStart monthStart = datasource.getMonthStart(account.getUuid(), dateHelper.getFirstOfMonthWithoutOffset());
            if ( monthStart != null )
                saldo += monthStart.getBalance();
        }
        return saldo;
    }
}
