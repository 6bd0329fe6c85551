/*
 * Stand-in for the home screen, which can't be had here: the start of the app in its host,
 * Robolectric (run with `mvn -q test -Pstart`, not part of the normal test run). It starts the
 * task board stand-in, points the app's base_url at it, places one widget, configures it through
 * ConfigActivity as a widget host does, binds TaskWidgetService for the list and prints what the
 * widget shows. The token and filters can be chosen with -Dtoken=…, -Ddue=… (a label of the form).
 */
package com.daldaza.board2widget.stubs

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.daldaza.board2widget.ConfigActivity
import com.daldaza.board2widget.Prefs
import com.daldaza.board2widget.R
import com.daldaza.board2widget.TaskWidgetProvider
import com.daldaza.board2widget.TaskWidgetService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeScreenExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val server = TaskBoardServer(File("stubs/tasks.json")).start()
        try {
            Prefs.setBaseUrl(context, server.baseUrl)
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
            val mgr = AppWidgetManager.getInstance(context)
            val id = shadowOf(mgr).createWidget(TaskWidgetProvider::class.java, R.layout.widget_task_list)

            val configure = Intent(context, ConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            ActivityScenario.launchActivityForResult<ConfigActivity>(configure).use {
                compose.onNodeWithText("API token (b2t_…)").performTextInput(System.getProperty("token") ?: "b2t_alice")
                compose.onNodeWithText(System.getProperty("due") ?: "All open tasks").performScrollTo().performClick()
                compose.onNodeWithText("Save").performScrollTo().performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }

            val service = Robolectric.setupService(TaskWidgetService::class.java)
            val factory = service.onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
            factory.onCreate()
            factory.onDataSetChanged()
            shadowOf(Looper.getMainLooper()).idle()

            val widget = shadowOf(mgr).getViewFor(id)
            println("== ${widget.text(R.id.widget_title)} — ${widget.text(R.id.widget_status)} ==")
            for (i in 0 until factory.count) {
                val row = factory.getViewAt(i).apply(context, FrameLayout(context))
                println("${row.text(R.id.item_dot)} ${row.text(R.id.item_title)}    ${row.text(R.id.item_meta)}")
            }
        } finally {
            server.stop()
        }
    }
}

private fun View.text(id: Int) = findViewById<TextView>(id)!!.text
