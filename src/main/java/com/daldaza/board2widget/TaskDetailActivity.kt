package com.daldaza.board2widget

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.daldaza.board2widget.ui.theme.Board2WidgetTheme

class TaskDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val e = intent?.extras
        val catId = e?.getString(TaskKeys.CATEGORY_ID) ?: ""
        val id = e?.getString(TaskKeys.ID) ?: ""

        // A missing owner_uid becomes 0 and is still sent as "0"; it is not checked below.
        val ownerUid = e?.getInt(TaskKeys.OWNER_UID, 0) ?: 0
        val projId = e?.getString(TaskKeys.PROJECT_ID) ?: ""

        // These three ids address the action, so without any of them the screen closes before
        // reading credentials or showing anything.
        if (id.isEmpty() || projId.isEmpty() || catId.isEmpty()) {
            Toast.makeText(this, "Task data missing", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val base = Prefs.getBaseUrl(this)
        val token = Prefs.getToken(this)
        // Sent with every action. Overrides are added on the right, so an override with the same
        // key replaces the value here.
        val commonParams = mapOf(
            "owner" to ownerUid.toString(),
            "project" to projId,
            "category" to catId,
            "task" to id
        )

        setContent {
            Board2WidgetTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Display fields from the intent extras, with defaults when absent.
                    val title = e?.getString(TaskKeys.TITLE) ?: ""
                    val dueDate = e?.getString(TaskKeys.DUE_DATE) ?: ""
                    val dueTime = e?.getString(TaskKeys.DUE_TIME) ?: ""
                    // Unlike the other text fields, an absent recurrence shows as "none" rather
                    // than empty.
                    val recurrence = e?.getString(TaskKeys.RECURRENCE) ?: "none"
                    val authorNote = e?.getString(TaskKeys.AUTHOR_NOTE) ?: ""
                    val snoozed = e?.getBoolean(TaskKeys.SNOOZED, false) ?: false

                    TaskDetailScreen(
                        title = title,
                        dueDate = dueDate,
                        dueTime = dueTime,
                        recurrence = recurrence,
                        authorNote = authorNote,
                        snoozed = snoozed,
                        onAction = { overrides, setBusy ->
                            setBusy(true)
                            val params = commonParams + overrides
                            Thread {
                                // The network call stays off the main thread; the toast and finish
                                // must go back through runOnUiThread.
                                val r = ApiClient.postAction(base, token, params)
                                runOnUiThread {
                                    Toast.makeText(this, r.message, Toast.LENGTH_SHORT).show()
                                    // Success refreshes widgets to match the new state; failure
                                    // clears busy so the user can retry.
                                    if (r.ok) {
                                        TaskWidgetProvider.refreshAll(this)
                                        finish()
                                    } else {
                                        setBusy(false)
                                    }
                                }
                            }.start()
                        },
                        onClose = { finish() }
                    )
                }
            }
        }
    }
}
