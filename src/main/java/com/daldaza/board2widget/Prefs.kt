/*
 * Reads and writes widget settings in one private SharedPreferences file: a global base URL and
 * token, plus due, scope, hide-done and limit values keyed by widget id. Getters fall back to
 * defaults when a key is absent, and buildUrl combines one widget's values into its task request
 * URL. Writes use apply, so they reach disk asynchronously but are visible to later reads in the
 * same process.
 */
package com.daldaza.board2widget

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences layout:
 *   global:
 *     base_url   -> server base URL
 *     token      -> access token
 *   per-widget (suffixed with the appWidgetId):
 *     due_<id>             -> due filter (default today_overdue)
 *     scope_<id>           -> scope filter (default mine)
 *     hide_done_<id>       -> boolean (default true)
 *     limit_<id>           -> fetch size (default 50)
 */
internal object Prefs {
    private const val FILE = "board2_widget_prefs"

    private const val K_BASE_URL = "base_url"
    private const val K_TOKEN = "token"

    private const val K_DUE = "due_"
    private const val K_SCOPE = "scope_"
    private const val K_HIDE_DONE = "hide_done_"
    private const val K_LIMIT = "limit_"

    // Used when no base URL has been saved.
    const val DEFAULT_BASE_URL = "https://tasks.example/projects/board2"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Both an absent key and a saved empty string yield DEFAULT_BASE_URL.
     */
    fun getBaseUrl(ctx: Context): String =
        prefs(ctx).getString(K_BASE_URL, "").orEmpty().ifEmpty { DEFAULT_BASE_URL }

    fun setBaseUrl(ctx: Context, v: String) {
        // Stripping trailing slashes keeps buildUrl from producing a double slash before
        // api_tasks, e.g. " host/x// " is saved as "host/x".
        val clean = v.trim().trimEnd('/')
        prefs(ctx).edit().putString(K_BASE_URL, clean).apply()
    }

    fun getToken(ctx: Context): String = prefs(ctx).getString(K_TOKEN, "").orEmpty()

    fun setToken(ctx: Context, v: String) {
        prefs(ctx).edit().putString(K_TOKEN, v.trim()).apply()
    }

    /**
     * A whitespace-only token is saved as empty by setToken, so it counts as not configured.
     */
    fun isConfigured(ctx: Context): Boolean = getToken(ctx).isNotEmpty()

    fun getDue(ctx: Context, id: Int): String =
        prefs(ctx).getString(K_DUE + id, "today_overdue") ?: "today_overdue"

    fun getScope(ctx: Context, id: Int): String =
        prefs(ctx).getString(K_SCOPE + id, "mine") ?: "mine"

    fun getHideDone(ctx: Context, id: Int): Boolean =
        prefs(ctx).getBoolean(K_HIDE_DONE + id, true)

    fun getLimit(ctx: Context, id: Int): Int =
        prefs(ctx).getInt(K_LIMIT + id, 50)

    fun saveWidget(
        ctx: Context,
        id: Int,
        due: String,
        scope: String,
        hideDone: Boolean,
        limit: Int,
    ) {
        prefs(ctx).edit()
            .putString(K_DUE + id, due)
            .putString(K_SCOPE + id, scope)
            .putBoolean(K_HIDE_DONE + id, hideDone)
            .putInt(K_LIMIT + id, limit)
            .apply()
    }

    /**
     * Removes only the four per-widget keys; the shared token and base URL stay.
     */
    fun clearWidget(ctx: Context, id: Int) {
        prefs(ctx).edit()
            .remove(K_DUE + id)
            .remove(K_SCOPE + id)
            .remove(K_HIDE_DONE + id)
            .remove(K_LIMIT + id)
            .apply()
    }

    fun buildUrl(ctx: Context, id: Int): String {
        val base = getBaseUrl(ctx)
        val due = getDue(ctx, id)
        val scope = getScope(ctx, id)
        val hideDone = if (getHideDone(ctx, id)) "1" else "0"
        val limit = getLimit(ctx, id)
        // Values are inserted as stored, e.g. defaults give
        // "due=today_overdue&scope=mine&hide_completed_today=1&limit=50".
        return "$base/api_tasks?due=$due&scope=$scope&hide_completed_today=$hideDone&limit=$limit"
    }
}
