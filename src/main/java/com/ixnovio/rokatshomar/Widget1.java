package com.ixnovio.rokatshomar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class Widget1 extends AppWidgetProvider {

    /**
     * Makes a tap on img1 open MainActivity and pushes the views for one widget instance. If the
     * PendingIntent can't be created, the widget still updates, just without a tap action.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        try {
            CharSequence widgetText = context.getString(R.string.appwidget_text);
            // Construct the RemoteViews object
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget1);

            PendingIntent pendingIntent = null;
            try {
                final Intent mainIntent = new Intent(context, MainActivity.class);
                // Request code 0 and an identical intent give every instance the same
                // PendingIntent. FLAG_UPDATE_CURRENT reuses it instead of creating another.
                pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }catch(Throwable t1){
                t1.printStackTrace();
            }

            if(pendingIntent!=null) views.setOnClickPendingIntent(R.id.img1, pendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // There may be multiple widgets active, so update all of them
            for (int appWidgetId : appWidgetIds) {
                // updateAppWidget catches its own errors, so one failing instance doesn't stop the
                // others from updating.
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
