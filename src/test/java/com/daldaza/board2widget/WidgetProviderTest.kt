package com.daldaza.board2widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WidgetProviderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val provider = TaskWidgetProvider()

    @Before fun startWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
    }

    private fun send(action: String) = provider.onReceive(context, Intent(action))

    private fun refreshWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("board2_widget_refresh").get()

    @Test fun periodicRefreshIsScheduledOnceAndCancelledWithTheLastWidget() {
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        val work = refreshWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.MINUTES.toMillis(30), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(listOf(true, true), listOf(work.constraints.requiredNetworkType == androidx.work.NetworkType.CONNECTED, work.constraints.requiresBatteryNotLow()))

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
