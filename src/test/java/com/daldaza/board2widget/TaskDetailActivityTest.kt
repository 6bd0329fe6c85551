package com.daldaza.board2widget

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.daldaza.board2widget.stubs.TaskBoardServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TaskDetailActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TaskBoardServer(File("stubs/tasks.json")).start()

    @Before fun pointAtServer() {
        Prefs.setBaseUrl(context, server.baseUrl)
        Prefs.setToken(context, "b2t_alice")
    }

    @After fun stopServer() = server.stop()

    /** Opens the task screen with the extras a widget row's fill-in intent carries for [task]. */
    private fun open(task: JSONObject): ActivityController<TaskDetailActivity> {
        val intent = Intent(context, TaskDetailActivity::class.java)
        for (key in task.keys()) when (val v = task.get(key)) {
            is Boolean -> intent.putExtra(key, v)
            is Int -> intent.putExtra(key, v)
            else -> intent.putExtra(key, v.toString())
        }
        return Robolectric.buildActivity(TaskDetailActivity::class.java, intent).setup()
    }

    /** The note editor's bridge, as the page in its WebView reaches it. */
    private fun noteBridge(screen: TaskDetailActivity): RichNoteEditorBridge {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        return shadowOf(find(screen.window.decorView)!!).getJavascriptInterface("AndroidNote") as RichNoteEditorBridge
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Lets the action's thread answer and its result reach the main thread. */
    private fun awaitToast(): String {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(10)
        }
        error("no toast")
    }

    @Test fun completeAndSnoozeChangeTheTaskAndClose() {
        val screen = open(server.tasks.getValue("t1"))
        click("✓ Complete")
        assertEquals("Completed", awaitToast())
        assertTrue(screen.get().isFinishing)
        assertEquals("done", server.tasks.getValue("t1").getString("status"))
        assertEquals(mapOf("owner" to "1", "project" to "p1", "category" to "c1", "task" to "t1", "action" to "complete"), server.lastAction)

        screen.destroy()
        ShadowToast.reset()
        val second = open(server.tasks.getValue("t2"))
        compose.onNodeWithText("✓ Complete cycle").assertExists()
        click("😴 Snooze 1 day")
        assertTrue(awaitToast().startsWith("Snoozed until "))
        assertTrue(second.get().isFinishing)
        assertTrue(server.tasks.getValue("t2").getBoolean("snoozed"))
    }

    @Test fun refusedActionKeepsTheScreenAndMissingIdsClose() {
        val screen = open(JSONObject(server.tasks.getValue("t3").toString()).put("id", "t99"))
        click("✓ Complete")
        assertEquals("Task not found", awaitToast())
        assertFalse(screen.get().isFinishing)
        compose.onNodeWithText("✓ Complete").assertIsEnabled()
        screen.destroy()

        val noIds = open(JSONObject().put("id", "t1").put("project_id", "p1").put("title", "x"))
        assertEquals("Task data missing", ShadowToast.getTextOfLatestToast())
        assertTrue(noIds.get().isFinishing)
    }

    @Test fun saveChangesSendsTheEditedFields() {
        val screen = open(server.tasks.getValue("t2"))
        compose.onNodeWithText("Title").performTextReplacement(" ")
        compose.onNodeWithText("Save changes").assertIsNotEnabled()
        compose.onNodeWithText("Title").performTextReplacement("Water all plants")
        click("✕")
        click("every-3-days (current)")
        click("Weekly")
        noteBridge(screen.get()).onReady("<p>norm</p>")
        click("Save changes")
        awaitToast()
        assertEquals(mapOf("owner" to "1", "project" to "p1", "category" to "c2", "task" to "t2", "action" to "edit",
            "title" to "Water all plants", "due_date" to server.tasks.getValue("t2").getString("due_date"),
            "due_time" to "", "recurrence" to "weekly"), server.lastAction)

        screen.destroy()
        ShadowToast.reset()
        noteBridge(open(server.tasks.getValue("t1")).get()).run {
            onReady("<p>Bank transfer</p>")
            onChange("<p>Bank transfer <b>today</b></p>")
        }
        click("Save changes")
        awaitToast()
        assertEquals("<p>Bank transfer <b>today</b></p>", server.lastAction["author_note"])
    }

    @Test fun timePickerOpensAtTheParsedTime() {
        for ((time, expected) in listOf("7:30" to listOf(7, 30), "25:70" to listOf(23, 59), "soon" to listOf(21, 0))) {
            val screen = open(JSONObject(server.tasks.getValue("t2").toString()).put("due_time", time))
            compose.onNodeWithText("Due time HH:MM (blank = no time)").performClick()
            val dialog = shadowOf(ShadowDialog.getLatestDialog() as TimePickerDialog)
            assertEquals(expected, listOf(dialog.hourOfDay, dialog.minute))
            screen.destroy()
        }
    }
}
