package com.daldaza.board2widget

/**
 * Holder for the saved-note baseline and the in-progress edited text.
 */
internal class NoteHolder {
    /**
     * Each field is seen fresh across threads, but the pair is not updated atomically.
     */
    @Volatile var baseline: String = ""
    @Volatile var current: String = ""
}
