/*
 * Supplies the rows of one widget instance's task list. onDataSetChanged fetches tasks
 * synchronously through ApiClient using the stored settings for widgetId, keeps them in tasks, and
 * broadcasts a one-line status to TaskWidgetProvider, which shows it in the widget header.
 * getCount and getViewAt then render only from that cached list. Each row carries a fill-in intent
 * with the task's fields, which the provider's row template opens as the detail screen.
 */
package com.daldaza.board2widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Feeds the widget's task list. It performs the network fetch itself and reports
 * the result back to the provider as a status broadcast.
 */
class TaskListFactory(
    private val context: Context,
    private val widgetId: Int,
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced wholesale on each data refresh and emptied in onDestroy; getCount and getViewAt
     * read nothing else.
     */
    private var tasks: List<Task> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        // Without setup no fetch is attempted, and the list is emptied so rows from earlier
        // settings disappear.
        if (!Prefs.isConfigured(context)) {
            tasks = emptyList()
            sendStatus("Not set up")
            return
        }
        val url = Prefs.buildUrl(context, widgetId)
        // tasks is assigned from the result whether or not result.ok is true.
        val result = ApiClient.fetch(url, Prefs.getToken(context))
        tasks = result.tasks
        // Example: three tasks fetched at 14:05 give "3 tasks · 14:05"; a failure with no message
        // gives "Error · 14:05".
        val status = if (result.ok) "${result.tasks.size} tasks · ${TaskWidgetProvider.stamp()}"
                     else "${result.error ?: "Error"} · ${TaskWidgetProvider.stamp()}"
        sendStatus(status)
    }

    /**
     * The provider answers this broadcast by redrawing only the header without requesting new
     * data, so sending it does not start another fetch. setPackage limits delivery to this app.
     */
    private fun sendStatus(status: String) {
        val intent = Intent(context, TaskWidgetProvider::class.java).apply {
            action = TaskWidgetProvider.ACTION_STATUS
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            putExtra(TaskWidgetProvider.EXTRA_STATUS, status)
            setPackage(context.packageName)
        }
        context.sendBroadcast(intent)
    }

    override fun getViewAt(position: Int): RemoteViews {
        // An index beyond the list, possible if the list changed after getCount, yields an empty
        // row instead of an exception.
        val t = tasks.getOrNull(position)
            ?: return RemoteViews(context.packageName, R.layout.widget_task_item)

        val views = RemoteViews(context.packageName, R.layout.widget_task_item)
        views.setTextViewText(R.id.item_title, t.title)
        views.setTextViewText(R.id.item_meta, metaLine(t))

        // Completed or snoozed tasks are never flagged overdue, even if their due time has passed.
        val overdue = !t.completedToday && !t.snoozed && isOverdue(t)
        views.setInt(R.id.item_root, "setBackgroundColor",
            if (overdue) context.getColor(R.color.widget_overdue_bg) else Color.TRANSPARENT)

        // The first matching case wins, so a completed task shows ✓ even when it is snoozed or in
        // progress.
        val dot = when {
            t.completedToday -> "✓"
            t.snoozed -> "😴"
            overdue -> "!"
            t.status == "in_progress" -> "▶"
            else -> "•"
        }
        views.setTextViewText(R.id.item_dot, dot)

        // Fill-in intent — the activity extracts these to open the detail view.
        views.setOnClickFillInIntent(R.id.item_root, Intent().apply {
            putExtra(TaskKeys.ID, t.id)
            putExtra(TaskKeys.TITLE, t.title)
            putExtra(TaskKeys.STATUS, t.status)
            putExtra(TaskKeys.DUE_DATE, t.dueDate)
            putExtra(TaskKeys.DUE_TIME, t.dueTime)
            putExtra(TaskKeys.RECURRENCE, t.recurrence)
            putExtra(TaskKeys.AUTHOR_NOTE, t.authorNote)
            putExtra(TaskKeys.PROJECT, t.project)
            putExtra(TaskKeys.CATEGORY, t.category)
            putExtra(TaskKeys.ASSIGNEE, t.assigneeName)
            putExtra(TaskKeys.SNOOZED, t.snoozed)
            putExtra(TaskKeys.OWNER_UID, t.ownerUid)
            putExtra(TaskKeys.PROJECT_ID, t.projectId)
            putExtra(TaskKeys.CATEGORY_ID, t.categoryId)
        })
        return views
    }

    /**
     * Example: due date D with time 09:30, category Home and snoozed gives "D 09:30  ·  Home  ·  😴
     * Snoozed". The project is used only when the category is empty, and no parts give an empty
     * meta line.
     */
    private fun metaLine(t: Task): String {
        val parts = ArrayList<String>(3)
        if (t.dueDate.isNotEmpty()) {
            parts += if (t.dueTime.isNotEmpty()) "${t.dueDate} ${t.dueTime}" else t.dueDate
        }
        if (t.category.isNotEmpty()) parts += t.category
        else if (t.project.isNotEmpty()) parts += t.project
        if (t.snoozed) parts += "😴 Snoozed"
        return parts.joinToString("  ·  ")
    }

    /** Overdue = due date-time strictly before now (date-only → before today). */
    private fun isOverdue(t: Task): Boolean {
        if (t.dueDate.isEmpty()) return false
        val now = Date()
        return if (t.dueTime.isNotEmpty()) {
            try {
                // Parsing uses the device's default time zone; if date plus time fails to parse,
                // the date-only comparison below is used instead.
                val due = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("${t.dueDate} ${t.dueTime}")
                due != null && due.before(now)
            } catch (e: ParseException) {
                t.dueDate < SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
            }
        } else {
            // The string comparison orders dates correctly only because both sides are zero-padded
            // yyyy-MM-dd, so a task due today is not yet overdue.
            t.dueDate < SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
        }
    }

    override fun getCount(): Int = tasks.size
    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * Ids are positions and declared unstable, so the host rebinds rows by index after every
     * refresh.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false
    override fun onDestroy() { tasks = emptyList() }
}
