package com.daldaza.board2widget

/** UI state for checking and downloading app updates. */
sealed interface UpdateUi {
    /**
     * Phases without data are singletons; only three states carry payloads.
     */
    object Idle : UpdateUi
    object Checking : UpdateUi
    data class UpToDate(val version: Long) : UpdateUi
    data class Available(val info: Updater.UpdateInfo) : UpdateUi
    object Downloading : UpdateUi
    data class Error(val msg: String) : UpdateUi
}
