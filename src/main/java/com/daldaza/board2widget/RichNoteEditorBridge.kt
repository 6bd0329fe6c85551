package com.daldaza.board2widget

import android.webkit.JavascriptInterface

/**
 * JS -> Kotlin bridge exposed as `AndroidNote`. [onReady] records the initial HTML as
 * both baseline and current value; [onChange] updates the current value, so the
 * screen always holds the latest HTML for Save.
 */
internal class RichNoteEditorBridge(private val holder: NoteHolder) {
    /**
     * Baseline and current start equal, so an untouched note is not sent on Save.
     */
    @JavascriptInterface fun onReady(html: String) { holder.baseline = html; holder.current = html }
    @JavascriptInterface fun onChange(html: String) { holder.current = html }
}
