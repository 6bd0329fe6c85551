package com.daldaza.board2widget

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Blocking calls to the task board server; callers run them off the main thread. Every failure
 * comes back as a result with a short message, never as an exception.
 */
internal object ApiClient {
    data class ActionResult(val ok: Boolean, val message: String)

    fun fetch(url: String, token: String): FeedResult = try {
        val (code, json) = request(url, token, null)
        if (code in 200..299) {
            val arr = (json ?: JSONObject()).getJSONArray("tasks")
            FeedResult(ok = true, tasks = List(arr.length()) { parseTask(arr.getJSONObject(it)) })
        } else {
            FeedResult(ok = false, error = json?.optString("error").orEmpty().ifEmpty { "HTTP $code" })
        }
    } catch (e: Exception) {
        FeedResult(ok = false, error = e.message ?: e.javaClass.simpleName)
    }

    fun postAction(base: String, token: String, params: Map<String, String>): ActionResult = try {
        val form = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val (code, json) = request("$base/api_task_action", token, form)
        val message = json?.optString("message").orEmpty().ifEmpty { json?.optString("error").orEmpty() }
        if (code in 200..299 && json != null) ActionResult(json.optBoolean("ok"), message)
        else ActionResult(false, message.ifEmpty { "HTTP $code" })
    } catch (e: Exception) {
        ActionResult(false, e.message ?: e.javaClass.simpleName)
    }

    /** GET, or POST of [form] when given; returns the status code and the JSON body, if any. */
    private fun request(url: String, token: String, form: String?): Pair<Int, JSONObject?> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/json")
            if (form != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(form.toByteArray()) }
            }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return code to runCatching { JSONObject(body) }.getOrNull()
        } finally {
            conn.disconnect()
        }
    }

    private fun parseTask(o: JSONObject) = Task(
        id = o.optString("id"),
        title = o.optString("title"),
        status = o.optString("status"),
        dueDate = o.optString("due_date"),
        dueTime = o.optString("due_time"),
        recurrence = o.optString("recurrence"),
        authorNote = o.optString("author_note"),
        project = o.optString("project"),
        category = o.optString("category"),
        assigneeName = o.optString("assignee_name"),
        completedToday = o.optBoolean("completed_today"),
        snoozed = o.optBoolean("snoozed"),
        snoozedUntil = o.optString("snoozed_until"),
        ownerUid = o.optInt("owner_uid"),
        projectId = o.optString("project_id"),
        categoryId = o.optString("category_id"),
        path = o.optString("path"),
    )
}
