/*
 * Creates a TaskListFactory for each list binding, passing the widget id from the intent extra, or
 * the invalid id when it is missing.
 */
package com.daldaza.board2widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViewsService

class TaskWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val id = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        return TaskListFactory(applicationContext, id)
    }
}
