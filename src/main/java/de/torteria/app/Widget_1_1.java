/*
 * Updates the 1x1 home-screen widget. It opens the data source and loads the categories for the
 * first of the month, then inflates the widget_1_1 layout. Tapping buttonimg fires
 * Util.getEntryPendingIntent, and the views are pushed to the provider's component. The data
 * source is closed after the loop.
 */
package de.torteria.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.util.ArrayList;

public class Widget_1_1 extends AppWidgetProvider {

    private MyDataSource mDataSource;
    private DateHelper mDateHelper;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] allWidgetIds) {

        mDataSource = new MyDataSource(context);

        mDataSource.open();
        mDateHelper = new DateHelper(context);

        // The component is named with the fixed class, so the lookup always targets Widget_1_1
        // instances.
        ComponentName thisWidget = new ComponentName(context, Widget_1_1.class);
        int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds2) {

            ArrayList<Category> categories = mDataSource.getAllCategories(mDateHelper.getFirstOfMonthWithoutOffset());

            NumberFormat formatter = Util.getCurrencyFormat(context);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_1_1);


            ComponentName watchWidget = new ComponentName(context, Widget_1_1.class);
            remoteViews.setOnClickPendingIntent(R.id.buttonimg, Util.getEntryPendingIntent(context));

            // Setting the views by ComponentName applies them to all instances of this widget
            // together.
            appWidgetManager.updateAppWidget(watchWidget, remoteViews);
        }

        mDataSource.close();

    }
}
