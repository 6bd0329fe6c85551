package com.daldaza.board2widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.daldaza.board2widget.stubs.TaskBoardServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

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

    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The stand-in server offering [versionCode] with a served APK; returns the server and the APK's bytes. */
    private fun serverOffering(versionCode: Long): Pair<TaskBoardServer, ByteArray> {
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(Random.nextBytes(4096)) }
        val server = TaskBoardServer(File("stubs/tasks.json")).start()
        server.update = TaskBoardServer.Update(versionCode, "1.$versionCode", "Faster sync", apk)
        Prefs.setBaseUrl(context, server.baseUrl)
        return server to apk.readBytes()
    }

    @Test fun updateIsCheckedDownloadedAndHandedToTheInstaller() {
        val (server, apk) = serverOffering(2)
        Robolectric.setupContentProvider(FileProvider::class.java)
        ActivityScenario.launch(ConfigActivity::class.java).use {
            compose.onNodeWithText("App version 1.0 (1)").assertExists()
            compose.onNodeWithText("Check for updates").performScrollTo().performClick()
            waitForText("Update available: 1.2 (2)")
            compose.onNodeWithText("Faster sync").assertExists()

            compose.onNodeWithText("Update now").performScrollTo().performClick()
            assertEquals("Allow installing apps, then tap Update again.", ShadowToast.getTextOfLatestToast())
            val settings = shadowOf(context as Application).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${context.packageName}", settings.action to settings.dataString)

            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            compose.onNodeWithText("Update now").performScrollTo().performClick()
            var installer: Intent? = null
            compose.waitUntil(5_000) {
                shadowOf(Looper.getMainLooper()).idle()
                installer = shadowOf(context as Application).nextStartedActivity
                installer != null
            }
            val uri = installer!!.data!!
            assertEquals(Intent.ACTION_VIEW to "${context.packageName}.fileprovider", installer!!.action to uri.authority)
            assertArrayEquals(apk, context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        }
        server.stop()
    }

    @Test fun updateCheckComparesVersionsAndReportsFailures() {
        val (server, _) = serverOffering(1)
        ActivityScenario.launch(ConfigActivity::class.java).use {
            compose.onNodeWithText("Check for updates").performScrollTo().performClick()
            waitForText("You're on the latest version.")

            server.update = server.update!!.let { TaskBoardServer.Update(5, "1.5", "", it.apk) }
            compose.onNodeWithText("Check for updates").performScrollTo().performClick()
            waitForText("Update available: 1.5 (5)")
            server.stop()
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            compose.onNodeWithText("Update now").performScrollTo().performClick()
            waitForText("Update check failed: Download failed")

            compose.onNodeWithText("Check for updates").performScrollTo().performClick()
            compose.onNodeWithText("Update check failed: Download failed").assertDoesNotExist()
            waitForText("Update check failed: ")
        }
    }
}
