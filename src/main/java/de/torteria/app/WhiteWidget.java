/*
 * Fills a home-screen widget with this month's balance figures. On each update it opens the data
 * source, loads the categories for the first of the month and computes a Saldo from them. It then
 * formats the month sum, today's balance, the monthly expense and today's income with the currency
 * format and wires taps to MainActivity and to the entry intent. The data source is opened before
 * any query and closed once after the views are pushed. The layout comes from getLayout.
 */
package de.torteria.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.util.ArrayList;

public class WhiteWidget extends AppWidgetProvider {

    private MyDataSource mDataSource;
    private DateHelper mDateHelper;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] allWidgetIds) {

        mDataSource = new MyDataSource(context);

        mDataSource.open();
        mDateHelper = new DateHelper(context);

        // getClass() rather than a fixed class means a subclass updates its own widget component.
        ComponentName thisWidget = new ComponentName(context, getClass());
        int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds2) {

            ArrayList<Category> categories = mDataSource.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());

            Saldo saldo = new Saldo();
            saldo.computeSaldo(mDataSource, mDateHelper, categories);


            NumberFormat formatter = Util.getCurrencyFormat(context);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    getLayout());


            ComponentName watchWidget = new ComponentName(context, getClass());

            remoteViews.setTextViewText(R.id.textViewSum, formatter.format(saldo.getSaldoMonth()));
            remoteViews.setTextViewText(R.id.textViewCurrent, formatter.format(saldo.getSaldoToday()));

            remoteViews.setTextViewText(R.id.textViewExpense, formatter.format(saldo.getExpenseMonth()));
            remoteViews.setTextViewText(R.id.textViewIncome, formatter.format(saldo.getIncomeToday()));


            remoteViews.setOnClickPendingIntent(R.id.LinearLayout01, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
            remoteViews.setOnClickPendingIntent(R.id.buttonNew, Util.getEntryPendingIntent(context));

            // Updating by ComponentName sets these views on every instance of this provider at
            // once.
            appWidgetManager.updateAppWidget(watchWidget, remoteViews);
        }

        mDataSource.close();

    }



    /**
     * Supplies the layout passed to RemoteViews; a subclass can override it to reuse the same
     * update logic with another layout.
     */
    public int getLayout(){
        return R.layout.white_widget;
    }


}
