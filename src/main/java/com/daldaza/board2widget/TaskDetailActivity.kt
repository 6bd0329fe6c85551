/*
 * Opens a task from its intent extras and shows a Compose editor for it, closing at once with a
 * toast if the id, project id or category id is empty. Each button in the editor builds a small
 * map of action parameters. The activity merges that map over the owner, project, category and
 * task identifiers and posts the result through ApiClient.postAction on a background thread. The
 * reply is shown as a toast on the UI thread. On success the widgets are refreshed and the
 * activity finishes; on failure the busy state is cleared so the user can retry. The author note
 * is edited in a WebView whose bridge writes into a NoteHolder, and Save compares that holder
 * against its baseline.
 */
package com.daldaza.board2widget

import android.app.TimePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.daldaza.board2widget.ui.theme.Board2WidgetTheme

class TaskDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras may be null, so every read below falls back to a default instead of failing.
        val e = intent?.extras
        val catId = e?.getString(TaskKeys.CATEGORY_ID) ?: ""
        val id = e?.getString(TaskKeys.ID) ?: ""

        // A missing owner becomes 0, which is sent as "0"; the check below does not cover the
        // owner.
        val ownerUid = e?.getInt(TaskKeys.OWNER_UID, 0) ?: 0
        val projId = e?.getString(TaskKeys.PROJECT_ID) ?: ""

        if (id.isEmpty() || projId.isEmpty() || catId.isEmpty()) {
            Toast.makeText(this, "Task data missing", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val base = Prefs.getBaseUrl(this)
        val token = Prefs.getToken(this)
        // These four identifiers go with every action, so the server can address the same task
        // whichever button was pressed.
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
                    // A missing recurrence counts as "none", so the screen treats the task as
                    // one-time.
                    val recurrence = e?.getString(TaskKeys.RECURRENCE) ?: "none"
                    val authorNote = e?.getString(TaskKeys.AUTHOR_NOTE) ?: ""
                    val snoozed = e?.getBoolean(TaskKeys.SNOOZED, false) ?: false

                    TaskDetailScreen(
                        initialTitle = title,
                        initialDue = dueDate,
                        initialDueTime = dueTime,
                        initialRecurrence = recurrence,
                        initialAuthorNote = authorNote,
                        initialSnoozed = snoozed,
                        onAction = { overrides, setBusy ->
                            setBusy(true)
                            val params = commonParams + overrides
                            Thread {
                                // The blocking network call runs off the main thread;
                                // setBusy(true) above has already disabled the buttons.
                                val r = ApiClient.postAction(base, token, params)
                                // Toast, widget refresh, finish and setBusy all touch UI or
                                // Compose state, so they are posted back to the main thread.
                                runOnUiThread {
                                    Toast.makeText(this, r.message, Toast.LENGTH_SHORT).show()
                                    if (r.ok) {
                                        // Widgets are refreshed before finishing so they show the
                                        // changed task once this screen closes.
                                        TaskWidgetProvider.refreshAll(this)
                                        finish()
                                    } else {
                                        // Only the failure path clears busy; on success the
                                        // activity finishes while still busy, which blocks a
                                        // second submit.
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

/** Recurrence values paired with their display labels. */
private val RECUR_OPTIONS = listOf(
    "none" to "One-time",
    "daily" to "Daily",
    "every-2-days" to "Every 2 Days",
    "weekly" to "Weekly",
    "biweekly" to "Every 2 weeks",
    "monthly" to "Monthly",
    "quarterly" to "Quarterly",
    "yearly" to "Yearly",
    "weekdays" to "Weekdays",
    "weekends" to "Weekends",
    "all-time" to "All-time (never completes)",
)

/**
 * Editor for a single card: complete, snooze/un-snooze, and edit the title, due date,
 * due time, recurrence and author note.
 *
 * Each submit is delegated to [onAction], which receives the action parameters and a
 * setter for the busy state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskDetailScreen(
    initialTitle: String,
    initialDue: String,
    initialDueTime: String,
    initialRecurrence: String,
    initialAuthorNote: String,
    initialSnoozed: Boolean,
    onAction: (Map<String, String>, (Boolean) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    // remember has no keys, so these states take the initial values once and keep user edits
    // across recompositions.
    var title by remember { mutableStateOf(initialTitle) }
    var due by remember { mutableStateOf(initialDue) }
    var dueTime by remember { mutableStateOf(initialDueTime) }
    var recurrence by remember { mutableStateOf(initialRecurrence) }
    // One remembered holder is shared: the editor's bridge writes into it and the Save handler
    // reads from it.
    val noteHolder = remember { NoteHolder() }
    var busy by remember { mutableStateOf(false) }

    // Handed to onAction so the caller can enable or disable the buttons around an asynchronous
    // request.
    val setBusy: (Boolean) -> Unit = { busy = it }
    // Keep the stored recurrence selectable even if it isn't one of the presets.
    val recurOptions = remember(initialRecurrence) {
        // For example, a stored "every-3-days" yields ("every-3-days" to "every-3-days (current)")
        // ahead of the presets, so the field still shows it and it can be chosen again.
        if (RECUR_OPTIONS.any { it.first == initialRecurrence }) RECUR_OPTIONS
        else listOf(initialRecurrence to "$initialRecurrence (current)") + RECUR_OPTIONS
    }

    // Based on the stored recurrence, not on the dropdown choice, so the Complete label follows
    // the saved task.
    val recIsRecurring = initialRecurrence != "none" && initialRecurrence != "all-time"
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The heading shows the title as loaded; edits in the Title field below do not change it.
        Text(initialTitle, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)

        Button(onClick = { onAction(mapOf("action" to "complete"), setBusy) },
               enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(if (recIsRecurring) "✓ Complete cycle" else "✓ Complete")
        }
        OutlinedButton(
            onClick = { onAction(mapOf("action" to (if (initialSnoozed) "unsnooze" else "snooze")), setBusy) },
            enabled = !busy, modifier = Modifier.fillMaxWidth(),
        ) { Text(if (initialSnoozed) "↩ Un-snooze" else "😴 Snooze 1 day") }

        HorizontalDivider()
        Text("Edit", style = MaterialTheme.typography.titleMedium)

        OutlinedTextField(title, { title = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Title") }, singleLine = true)
        // The date is sent exactly as typed; this screen does not check the format.
        OutlinedTextField(due, { due = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Due date (YYYY-MM-DD, blank = none)") },
            placeholder = { Text("YYYY-MM-DD") }, singleLine = true)
        // A picked time replaces dueTime, and clearing sets it to "", which means no specific
        // time.
        DueTimeField(dueTime, onPick = { dueTime = it }, onClear = { dueTime = "" })

        // Recurrence picker.
        var expanded by remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
            OutlinedTextField(
                value = recurOptions.firstOrNull { it.first == recurrence }?.second ?: recurrence,
                onValueChange = {}, readOnly = true, label = { Text("Recurrence") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
            )
            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                recurOptions.forEach { (value, label) ->
                    DropdownMenuItem(text = { Text(label) },
                        onClick = { recurrence = value; expanded = false })
                }
            }
        }

        Text("Author note", style = MaterialTheme.typography.bodyMedium,
             color = MaterialTheme.colorScheme.onSurfaceVariant)
        RichNoteEditor(initialAuthorNote, noteHolder,
            Modifier.fillMaxWidth().height(200.dp))

        Button(
            onClick = {
                val params = mutableMapOf(
                    "action" to "edit",
                    "title" to title,
                    "due_date" to due,
                    "due_time" to dueTime,
                    "recurrence" to recurrence,
                )
                // Only send the note when it was edited.
                if (noteHolder.current != noteHolder.baseline) {
                    params["author_note"] = noteHolder.current
                }
                onAction(params, setBusy)
            },
            enabled = !busy && title.isNotBlank(), modifier = Modifier.fillMaxWidth(),
        ) { Text("Save changes") }

        // Close is disabled while a request is running, so the screen is not finished mid-request
        // from here.
        TextButton(onClick = onClose, enabled = !busy, modifier = Modifier.align(Alignment.End)) {
            Text("Close")
        }

        // Shown only while a request is running, between setBusy(true) and a failure reply.
        if (busy) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Working…", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** "HH:MM" in 24-hour form, or "" for no specific time. The field is read-only; the
 *  time is picked with a TimePickerDialog and cleared with the trailing button.
 */
@Composable
private fun DueTimeField(value: String, onPick: (String) -> Unit, onClear: () -> Unit) {
    val ctx = LocalContext.current
    Box {
        OutlinedTextField(value, {}, modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("Due time HH:MM (blank = no time)") },
            placeholder = { Text("HH:MM") },
            trailingIcon = {
                if (value.isNotEmpty()) IconButton(onClick = onClear) { Text("✕") }
            },
            singleLine = true)
        // The text field is read-only, so this overlay takes the taps on it and opens the picker.
        Box(
            Modifier.matchParentSize()
                // Leave the trailing ✕ unobstructed so it can be tapped to clear.
                .padding(end = 48.dp)
                .clickable {
                    // The picker starts at the current value; an empty or unparsable value starts
                    // it at 21:00.
                    val (h, m) = parseHhMm(value)
                    // The true argument selects 24-hour mode; the "%02d" padding turns 9 and 5
                    // into "09:05".
                    TimePickerDialog(ctx, { _, hr, min ->
                        onPick("%02d:%02d".format(hr, min))
                    }, h, m, true).show()
                },
        )
    }
}

/**
 * Accepts "H:MM" or "HH:MM" after trimming and clamps hours to 0–23 and minutes to 0–59, so "7:30"
 * gives (7, 30) and "25:99" gives (23, 59). A string that does not match, such as "", gives (21,
 * 0).
 */
private fun parseHhMm(value: String): Pair<Int, Int> {
    val m = Regex("""^(\d{1,2}):(\d{2})$""").find(value.trim())
    val h = m?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(0, 23)
    val min = m?.groupValues?.get(2)?.toIntOrNull()?.coerceIn(0, 59)
    return Pair(h ?: 21, min ?: 0)
}

/** WebView-based rich editor loaded from author_note_editor.html.
 *  Writes its current HTML into [holder] on every change.
 */
@Composable
private fun RichNoteEditor(initial: String, holder: NoteHolder, modifier: Modifier = Modifier) {
    // The factory runs only when the view is created, so a later change to initial or holder does
    // not reload the editor.
    AndroidView(factory = { ctx ->
        WebView(ctx).apply {
            // JavaScript is needed for the editor page to run and to reach the bridge.
            settings.javaScriptEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
            // Keep the surrounding scroll container from stealing gestures inside the editor.
            setOnTouchListener { v, _ -> v.parent?.requestDisallowInterceptTouchEvent(true); false }
            // The page's script reaches the bridge under the name "AndroidNote", so that name must
            // match the HTML asset.
            addJavascriptInterface(RichNoteEditorBridge(holder), "AndroidNote")
            // The note HTML is passed to the client instead of being put in the page URL.
            webViewClient = RichNoteEditorClient(initial)
            loadUrl("file:///android_asset/author_note_editor.html")
        }
    }, modifier = modifier)
}
