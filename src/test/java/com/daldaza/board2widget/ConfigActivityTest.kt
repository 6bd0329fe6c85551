package com.daldaza.board2widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun launcherSaveStoresTrimmedTokenAndBlankTokenDisablesSave() {
        val scenario = ActivityScenario.launchActivityForResult(ConfigActivity::class.java)
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("API token (b2t_…)").performTextInput("  b2t_abc  ")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals("b2t_abc", Prefs.getToken(context))
    }

    @Test fun widgetSaveStoresItsFiltersAndBackCancels() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        val mgr = AppWidgetManager.getInstance(context)
        val id = shadowOf(mgr).createWidget(TaskWidgetProvider::class.java, R.layout.widget_task_list)
        Prefs.setToken(context, "b2t_saved")
        Prefs.saveWidget(context, id, "week", "owned", false, 20)
        val intent = Intent(context, ConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

        val scenario = ActivityScenario.launchActivityForResult<ConfigActivity>(intent)
        compose.onNodeWithText("b2t_saved").assertExists()
        compose.onNodeWithText("Next 7 days").assertIsSelected()
        compose.onNodeWithText("Only my own projects").assertIsSelected()
        compose.onNode(isToggleable()).assertIsOff().performScrollTo().performClick()
        compose.onNodeWithText("Due today").performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertEquals(listOf("today", "owned", true, 50),
            listOf(Prefs.getDue(context, id), Prefs.getScope(context, id), Prefs.getHideDone(context, id), Prefs.getLimit(context, id)))
        assertEquals("Loading…", shadowOf(mgr).getViewFor(id).findViewById<TextView>(R.id.widget_status)!!.text)

        val back = ActivityScenario.launchActivityForResult<ConfigActivity>(intent)
        back.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(Activity.RESULT_CANCELED, back.result.resultCode)
    }
}
