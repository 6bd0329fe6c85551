package com.daldaza.board2widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.FrameLayout
import android.widget.RemoteViewsService
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.daldaza.board2widget.stubs.TaskBoardServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WidgetProviderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val provider = TaskWidgetProvider()
    private val server = TaskBoardServer(File("stubs/tasks.json")).start()
    private val mgr = AppWidgetManager.getInstance(context)

    @Before fun startWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        Prefs.setBaseUrl(context, server.baseUrl)
    }

    @After fun stopServer() = server.stop()

    /** Places a widget and binds its list as the home screen does; returns the widget id and its list factory. */
    private fun placeWidget(): Pair<Int, RemoteViewsService.RemoteViewsFactory> {
        val id = shadowOf(mgr).createWidget(TaskWidgetProvider::class.java, R.layout.widget_task_list)
        val factory = Robolectric.setupService(TaskWidgetService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        return id to factory
    }

    private fun header(id: Int) = shadowOf(mgr).getViewFor(id).let { v ->
        listOf(R.id.widget_title, R.id.widget_status).map { v.findViewById<TextView>(it)!!.text.toString() }
    }

    private fun refresh(factory: RemoteViewsService.RemoteViewsFactory) {
        factory.onDataSetChanged()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun listShowsTheServersTasksAndReportsStatus() {
        Prefs.setToken(context, "b2t_alice")
        val (id, factory) = placeWidget()
        provider.onReceive(context, Intent(TaskWidgetProvider.ACTION_REFRESH).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertEquals(listOf("Today & overdue", "Refreshing…"), header(id))
        refresh(factory)
        assertTrue(header(id)[1], header(id)[1].matches(Regex("4 tasks · \\d\\d:\\d\\d")))
        assertEquals(listOf("Book the trip", "Pay the invoice", "Call the plumber", "Review the release"),
            (0 until factory.count).map { row(factory, it)[1] })

        Prefs.setToken(context, "b2t_unknown")
        refresh(factory)
        assertTrue(header(id)[1], header(id)[1].startsWith("Invalid token · "))

        Prefs.setToken(context, "")
        refresh(factory)
        assertEquals(listOf(0, "Not set up", "Tap ⚙ to set up"), listOf(factory.count, TaskWidgetProvider.lastStatus[id], header(id)[1]))
    }

    /** Dot, title, meta line and whether the row has the overdue background. */
    private fun row(factory: RemoteViewsService.RemoteViewsFactory, i: Int): List<String> {
        val v = factory.getViewAt(i).apply(context, FrameLayout(context))
        val overdue = (v.background as? ColorDrawable)?.color == context.getColor(R.color.widget_overdue_bg)
        return listOf(R.id.item_dot, R.id.item_title, R.id.item_meta).map { v.findViewById<TextView>(it)!!.text.toString() } + "$overdue"
    }

    @Test fun rowsShowDotPriorityOverdueAndMetaLine() {
        Prefs.setToken(context, "b2t_alice")
        val (id, factory) = placeWidget()
        Prefs.saveWidget(context, id, "all", "mine", false, 50)
        refresh(factory)
        val day = { n: Long -> LocalDate.now().plusDays(n).toString() }
        assertEquals(listOf(
            listOf("😴", "Book the trip", "${day(-3)}  ·  Travel  ·  😴 Snoozed", "false"),
            listOf("!", "Pay the invoice", "${day(-2)}  ·  Bills", "true"),
            listOf("✓", "Daily stand-up notes", "${day(-1)}  ·  Meetings", "false"),
            listOf("!", "Call the plumber", "${day(-1)} 23:30", "true"),
            listOf("▶", "Review the release", "${day(0)}  ·  Release", "false"),
            listOf("•", "Water the plants", "${day(1)} 08:00  ·  Home", "false"),
            listOf("•", "Someday: learn the cello", "", "false"),
        ), (0 until factory.count).map { row(factory, it) })
    }

    @Test fun urlAndDueLabels() {
        Prefs.setBaseUrl(context, " https://board.example/b2/ ")
        assertEquals("https://board.example/b2/api_tasks?due=today_overdue&scope=mine&hide_completed_today=1&limit=50", Prefs.buildUrl(context, 3))
        Prefs.saveWidget(context, 3, "week", "member", false, 20)
        assertEquals("https://board.example/b2/api_tasks?due=week&scope=member&hide_completed_today=0&limit=20", Prefs.buildUrl(context, 3))
        assertEquals(listOf("Due today", "Next 7 days", "Overdue", "Today & overdue", "All tasks", "All tasks"),
            listOf("today", "week", "overdue", "today_overdue", "all", "").map(TaskWidgetProvider::dueLabel))
    }

    private fun send(action: String) = provider.onReceive(context, Intent(action))

    private fun refreshWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("board2_widget_refresh").get()

    @Test fun periodicRefreshIsScheduledOnceAndCancelledWithTheLastWidget() {
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        val work = refreshWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.MINUTES.toMillis(30), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED to true, work.constraints.requiredNetworkType to work.constraints.requiresBatteryNotLow())

        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        assertEquals(listOf(work.id), refreshWork().map { it.id })

        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(WorkInfo.State.CANCELLED, refreshWork().single().state)
    }

    @Test fun deletingAWidgetClearsOnlyItsValues() {
        Prefs.saveWidget(context, 1, "week", "owned", false, 10)
        Prefs.saveWidget(context, 2, "today", "member", false, 20)
        TaskWidgetProvider.lastStatus[1] = "3 tasks · 10:00"
        TaskWidgetProvider.lastStatus[2] = "4 tasks · 10:00"

        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1))

        assertEquals(listOf("today_overdue", "mine", true, 50, null),
            listOf(Prefs.getDue(context, 1), Prefs.getScope(context, 1), Prefs.getHideDone(context, 1), Prefs.getLimit(context, 1), TaskWidgetProvider.lastStatus[1]))
        assertEquals(listOf("today", "member", false, 20, "4 tasks · 10:00"),
            listOf(Prefs.getDue(context, 2), Prefs.getScope(context, 2), Prefs.getHideDone(context, 2), Prefs.getLimit(context, 2), TaskWidgetProvider.lastStatus[2]))
    }
}
