package com.daldaza.board2widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
}
