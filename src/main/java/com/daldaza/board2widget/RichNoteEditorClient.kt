package com.daldaza.board2widget

import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * On load, hands the initial note HTML to the editor by running `initEditor(html)`
 * in the page.
 */
internal class RichNoteEditorClient(private val initial: String) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        // quote() turns the HTML into a JS string literal, so quotes and newlines in the note do
        // not break the call.
        view.evaluateJavascript("initEditor(${JSONObject.quote(initial)})", null)
    }
}
