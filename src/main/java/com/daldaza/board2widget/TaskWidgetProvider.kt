/*
 * Drives the widget's header and buttons and starts list reloads. Lifecycle callbacks schedule or
 * cancel RefreshWorker and clear per-widget settings. onUpdate, refreshAll and the refresh button
 * call pushChrome with notifyData true, which makes the host call
 * TaskListFactory.onDataSetChanged. The factory answers with an ACTION_STATUS broadcast, whose
 * text is stored in lastStatus and redrawn with notifyData false, so the exchange ends there.
 */
package com.daldaza.board2widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Controller for the task list widget. Fetches + renders happen in
 * TaskListFactory (inside the RemoteViewsService); this provider handles
 * lifecycle and manual refresh, and schedules periodic refresh via RefreshWorker.
 */
class TaskWidgetProvider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        RefreshWorker.schedule(context)
    }

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Re-arm the periodic refresh on every update.
        RefreshWorker.schedule(context)
        // notifyData true makes each updated widget's list refetch.
        for (id in ids) pushChrome(context, mgr, id, notifyData = true)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass turns standard widget broadcasts into onUpdate, onDeleted and the other
        // callbacks; the custom actions below pass through it unhandled.
        super.onReceive(context, intent)
        val mgr = AppWidgetManager.getInstance(context)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        when (intent.action) {
            ACTION_REFRESH -> {
                if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // Shown at once because the factory's status broadcast arrives only after its
                    // fetch ends.
                    lastStatus[id] = "Refreshing…"
                    pushChrome(context, mgr, id, notifyData = true)
                }
            }
            ACTION_STATUS -> {
                // Status broadcasts from a factory bound without a widget id carry the invalid id
                // and are dropped here.
                if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return
                intent.getStringExtra(EXTRA_STATUS)?.let { lastStatus[id] = it }
                pushChrome(context, mgr, id, notifyData = false)
            }
        }
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        for (id in ids) {
            Prefs.clearWidget(context, id)
            lastStatus.remove(id)
        }
    }

    override fun onDisabled(context: Context) {
        RefreshWorker.cancel(context)
    }

    companion object {
        const val ACTION_REFRESH = "com.daldaza.board2widget.REFRESH"
        const val ACTION_STATUS = "com.daldaza.board2widget.STATUS"
        const val EXTRA_STATUS = "status"
        /**
         * Held in process memory and shared by every instance of this widget, keyed by widget id;
         * after a process restart it is empty and the header falls back to "Loading…".
         */
        val lastStatus = ConcurrentHashMap<Int, String>()

        /** Refresh every active widget instance. */
        fun refreshAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, TaskWidgetProvider::class.java))
            for (id in ids) pushChrome(context, mgr, id, notifyData = true)
        }

        /** Bind the list service + item template and chrome. When notifyData is true the
         *  factory refetches (background sync / manual refresh); it's false when we're only
         *  reacting to a STATUS broadcast — otherwise refetching would re-emit another STATUS
         *  broadcast and ping-pong forever between the provider and the factory. */
        fun pushChrome(context: Context, mgr: AppWidgetManager, widgetId: Int, notifyData: Boolean) {
            val views = RemoteViews(context.packageName, R.layout.widget_task_list)
            val configured = Prefs.isConfigured(context)
            // When the app is not configured, the setup prompt replaces any stored status.
            val status = if (!configured) "Tap ⚙ to set up"
                         else lastStatus[widgetId] ?: "Loading…"
            views.setTextViewText(R.id.widget_title, dueLabel(Prefs.getDue(context, widgetId)))
            views.setTextViewText(R.id.widget_status, status)

            // Bind the list service.
            val svc = Intent(context, TaskWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // Extras are ignored when the system compares intents, so encoding the whole
                // intent, widget id included, into its data makes each widget's service intent
                // distinct and gives it its own factory.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            views.setRemoteAdapter(R.id.widget_list, svc)
            views.setEmptyView(R.id.widget_list, R.id.widget_empty)

            // Refresh button.
            views.setOnClickPendingIntent(
                R.id.widget_refresh, broadcast(context, widgetId, ACTION_REFRESH))

            // Settings button → config activity.
            val cfg = Intent(context, ConfigActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request codes are spread by widget id so widgets do not overwrite each other's
            // PendingIntent under FLAG_UPDATE_CURRENT; widget 5 gets 162 here and 166 for the
            // detail template.
            views.setOnClickPendingIntent(
                R.id.widget_settings,
                PendingIntent.getActivity(context, widgetId * 31 + 7, cfg,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            // Template for tapping a row → detail activity (fill-ins come from the factory).
            val detailTemplate = Intent(context, TaskDetailActivity::class.java)
            // The template must be mutable so the system can merge each row's fill-in extras into
            // it.
            views.setPendingIntentTemplate(
                R.id.widget_list,
                PendingIntent.getActivity(context, widgetId * 31 + 11, detailTemplate,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))

            mgr.updateAppWidget(widgetId, views)
            if (notifyData) {
                // Makes the host call onDataSetChanged on this widget's factory, which leads to a
                // status broadcast back.
                mgr.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list)
            }
        }

        private fun broadcast(context: Context, id: Int, action: String): PendingIntent {
            val intent = Intent(context, TaskWidgetProvider::class.java).apply {
                this.action = action
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            }
            // Adding the action's hash code keeps this request code apart from the other actions
            // of the same widget.
            return PendingIntent.getBroadcast(context, id * 31 + action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * Maps the due filter stored in Prefs to the header title; any other value, including an
         * empty one, reads "All tasks".
         */
        fun dueLabel(due: String): String = when (due) {
            "today" -> "Due today"
            "week" -> "Next 7 days"
            "overdue" -> "Overdue"
            "today_overdue" -> "Today & overdue"
            else -> "All tasks"
        }

        /**
         * Uses the device clock and locale, giving values such as "14:05" for status lines.
         */
        fun stamp(): String =
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
    }
}
