/*
 * Lets the user enter an API token and choose a widget's due, scope and hide-done filters, then
 * saves them through Prefs and asks TaskWidgetProvider to redraw. ConfigActivity reads the widget
 * id from the launching intent and fills ConfigScreen with the stored values. Its save callback
 * writes the prefs, sets the activity result and finishes. ConfigScreen holds edits in local
 * Compose state until Save is pressed. UpdateSection runs the update check and APK install through
 * Updater on background threads, then posts each outcome to the main thread as an UpdateUi state
 * that chooses what is shown.
 */
package com.daldaza.board2widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.daldaza.board2widget.ui.theme.Board2WidgetTheme

class ConfigActivity : ComponentActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID when the activity is opened without a widget id extra, which
     * makes save refresh every widget instead of configuring one.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing intent, missing extras or a missing key all fall back to INVALID_APPWIDGET_ID.
        widgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Cancel by default — only finish OK on Save.
        setResult(RESULT_CANCELED)

        setContent {
            Board2WidgetTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The token is global, while due, scope and hide-done are read for this widget
                    // id; with the invalid id the Prefs defaults are shown.
                    ConfigScreen(
                        initialToken = Prefs.getToken(this),
                        initialDue = Prefs.getDue(this, widgetId),
                        initialScope = Prefs.getScope(this, widgetId),
                        initialHideDone = Prefs.getHideDone(this, widgetId),
                        onSave = ::save,
                    )
                }
            }
        }
    }

    /**
     * The token is stored before the branch, so it applies to every widget whichever path runs.
     */
    private fun save(token: String, due: String, scope: String, hideDone: Boolean) {
        Prefs.setToken(this, token)
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The fetch size is fixed at 50 here; the screen offers no control for it.
            Prefs.saveWidget(this, widgetId, due, scope, hideDone, 50)
            // Show a Loading… placeholder in this widget.
            TaskWidgetProvider.lastStatus[widgetId] = "Loading…"
            val mgr = AppWidgetManager.getInstance(this)
            TaskWidgetProvider.pushChrome(this, mgr, widgetId, notifyData = true)

            // RESULT_OK carrying the same EXTRA_APPWIDGET_ID tells the widget host that
            // configuration succeeded; the RESULT_CANCELED set in onCreate would otherwise make
            // the host drop the new widget.
            val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            setResult(RESULT_OK, result)
        } else {
            // Adhoc launch from the launcher (not from "add widget"). Refresh
            // everything and close.
            TaskWidgetProvider.refreshAll(this)
            setResult(RESULT_OK)
        }
        // Runs on both branches, after the result has been set.
        finish()
    }
}

/**
 * Pairs of stored key and label; the key is what Prefs saves and what buildUrl sends as due, e.g.
 * picking "Next 7 days" stores "week".
 */
private val DUE_OPTIONS = listOf(
    "today_overdue" to "Today & overdue",
    "today" to "Due today",
    "overdue" to "Overdue only",
    "week" to "Next 7 days",
    "all" to "All open tasks",
)
/**
 * Same shape as DUE_OPTIONS; the key becomes the scope value in Prefs and in the request URL.
 */
private val SCOPE_OPTIONS = listOf(
    "mine" to "My + shared tasks",
    "owned" to "Only my own projects",
    "member" to "Only shared (team) projects",
)

@Composable
internal fun ConfigScreen(
    initialToken: String,
    initialDue: String,
    initialScope: String,
    initialHideDone: Boolean,
    onSave: (token: String, due: String, scope: String, hideDone: Boolean) -> Unit,
) {
    // remember keeps these across recompositions, so the initial parameters are read only on first
    // composition and later changes to them do not reset the fields.
    var token by remember { mutableStateOf(initialToken) }
    var due by remember { mutableStateOf(initialDue) }
    var scope by remember { mutableStateOf(initialScope) }
    var hideDone by remember { mutableStateOf(initialHideDone) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Frostline Tasks widget", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Generate a token in Board 2.0 → API Tokens, then paste it here. " +
                "Connects to https://frostline.example/projects/board2.",
            style = MaterialTheme.typography.bodyMedium,
        )

        OutlinedTextField(
            value = token,
            onValueChange = { token = it },
            label = { Text("API token (b2t_…)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        HorizontalDivider()

        Text("Show", style = MaterialTheme.typography.titleMedium)
        // The lambda writes back into due, which recomposes the group with the new selection.
        OptionGroup(DUE_OPTIONS, due) { due = it }

        Text("From", style = MaterialTheme.typography.titleMedium)
        OptionGroup(SCOPE_OPTIONS, scope) { scope = it }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = hideDone, onCheckedChange = { hideDone = it })
            Spacer(Modifier.width(4.dp))
            Text("Hide recurring tasks already done today")
        }

        Spacer(Modifier.height(4.dp))
        // Save stays disabled while the token is empty or whitespace only; trimming happens later
        // in Prefs.setToken.
        Button(
            onClick = { onSave(token, due, scope, hideDone) },
            modifier = Modifier.fillMaxWidth(),
            enabled = token.isNotBlank(),
        ) { Text("Save") }

        HorizontalDivider()
        UpdateSection()
    }
}

/** Checks for a newer APK and downloads and installs it on request. */
@Composable
private fun UpdateSection() {
    val context = LocalContext.current
    // Background threads post their results through this main-looper handler, so state changes and
    // install calls happen on the UI thread.
    val main = remember { Handler(Looper.getMainLooper()) }
    // status picks the branch of the when below; Idle renders nothing until a check has run.
    val status = remember { mutableStateOf<UpdateUi>(UpdateUi.Idle) }
    val currentName = remember { Updater.currentVersionName(context) }
    val currentCode = remember { Updater.currentVersionCode(context) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(
            "App version $currentName ($currentCode)",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        when (val s = status.value) {
            is UpdateUi.Checking -> BusyRow("Checking…")
            is UpdateUi.Downloading -> BusyRow("Downloading update…")
            is UpdateUi.UpToDate -> Text(
                "You're on the latest version.",
                style = MaterialTheme.typography.bodyMedium,
            )
            is UpdateUi.Error -> Text(
                "Update check failed: ${s.msg}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
            is UpdateUi.Available -> {
                Text(
                    "Update available: ${s.info.versionName} (${s.info.versionCode})",
                    style = MaterialTheme.typography.titleSmall,
                )
                if (s.info.notes.isNotBlank()) {
                    Text(s.info.notes, style = MaterialTheme.typography.bodySmall)
                }
                // Captures the shown s.info, so the download uses the same apkUrl as the version
                // displayed.
                Button(
                    onClick = { startInstall(context, status, main, s.info) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Update now") }
            }
            UpdateUi.Idle -> Unit
        }

        // Disabled while checking or downloading; the Update now button is also hidden then
        // because status is not Available, so this screen starts at most one background thread at
        // a time.
        OutlinedButton(
            onClick = { check(status, context, main) },
            modifier = Modifier.fillMaxWidth(),
            enabled = status.value !is UpdateUi.Checking && status.value !is UpdateUi.Downloading,
        ) { Text("Check for updates") }
    }
}

/**
 * Without install permission it shows a toast, opens the settings screen and returns with status
 * unchanged, so the user taps again after granting it. Otherwise it downloads on a plain thread
 * and, back on the main thread, either launches the installer or shows an error.
 */
private fun startInstall(
    context: Context,
    status: MutableState<UpdateUi>,
    main: Handler,
    info: Updater.UpdateInfo,
) {
    if (!Updater.canInstall(context)) {
        Toast.makeText(
            context,
            "Allow installing apps, then tap Update again.",
            Toast.LENGTH_LONG,
        ).show()
        Updater.openInstallPermissionSettings(context)
        return
    }
    // Set before the thread starts so the check button disables and the Update now branch hides at
    // once.
    status.value = UpdateUi.Downloading
    Thread {
        val file = Updater.download(context, info.apkUrl)
        main.post {
            if (file != null) {
                // Restoring Available brings the Update now button back if the installer is
                // dismissed.
                status.value = UpdateUi.Available(info)
                Updater.install(context, file)
            } else {
                status.value = UpdateUi.Error("Download failed")
            }
        }
    }.start()
}

/**
 * Same threading pattern as startInstall: Checking is set at once, Updater.check runs off the main
 * thread, and each of its three result kinds maps to one UpdateUi state; UpToDate's current value
 * is passed along but not shown here.
 */
private fun check(status: MutableState<UpdateUi>, context: Context, main: Handler) {
    status.value = UpdateUi.Checking
    Thread {
        val r = Updater.check(context)
        main.post {
            status.value = when (r) {
                is Updater.CheckResult.Available -> UpdateUi.Available(r.info)
                is Updater.CheckResult.UpToDate -> UpdateUi.UpToDate(r.current)
                is Updater.CheckResult.Failed -> UpdateUi.Error(r.error)
            }
        }
    }.start()
}

@Composable
private fun BusyRow(label: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The whole row and the RadioButton both call onSelect with the same key. Selection compares keys,
 * so a stored value missing from options leaves every row unselected.
 */
@Composable
private fun OptionGroup(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Column {
        options.forEach { (value, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = value == selected, onClick = { onSelect(value) })
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = value == selected, onClick = { onSelect(value) })
                Spacer(Modifier.width(8.dp))
                Text(label)
            }
        }
    }
}
