package com.daldaza.board2widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.daldaza.board2widget.ui.theme.Board2WidgetTheme

class ConfigActivity : ComponentActivity() {
    /**
     * Stays INVALID when launched without a widget id, which sends save() down the launcher
     * branch.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extras are null on a plain launcher start, so the id falls back to INVALID.
        widgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Cancel by default — only finish OK on Save.
        setResult(RESULT_CANCELED)

        setContent {
            Board2WidgetTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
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
     * The token is global and is saved even when no widget id is present; the fetch limit is fixed
     * at 50 here.
     */
    private fun save(token: String, due: String, scope: String, hideDone: Boolean) {
        Prefs.setToken(this, token)
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Prefs.saveWidget(this, widgetId, due, scope, hideDone, 50)
            // Show a Loading… placeholder in this widget.
            TaskWidgetProvider.lastStatus[widgetId] = "Loading…"
            val mgr = AppWidgetManager.getInstance(this)
            TaskWidgetProvider.pushChrome(this, mgr, widgetId, loading = true)

            // The widget host keeps the new widget only if RESULT_OK carries the same widget id.
            val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            setResult(RESULT_OK, result)
        } else {
            // Adhoc launch from the launcher (not from "add widget"). Refresh
            // everything and close.
            TaskWidgetProvider.refreshAll(this)
            setResult(RESULT_OK)
        }
        finish()
    }
}
