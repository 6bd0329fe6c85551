/*
 * Stand-in for the task board server, which can't be had here: for runs and tests on this machine
 * only. It loads its users (token -> uid), project members and tasks from a JSON file such as
 * stubs/tasks.json, listens on 127.0.0.1 only, and really filters, limits and applies actions to
 * what it holds. It also offers one app update from a version and an APK file it is given.
 */
package com.daldaza.board2widget.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate

class TaskBoardServer(dataFile: File, private val today: LocalDate = LocalDate.now()) {
    class Update(val versionCode: Long, val versionName: String, val notes: String, val apk: File)

    private val data = JSONObject(dataFile.readText())
    private val users = data.getJSONObject("users")
    private val members = data.optJSONObject("members") ?: JSONObject()
    /** Held tasks by id; a due_date such as "-1" or "+3" is that many days from today. */
    val tasks: Map<String, JSONObject> = data.getJSONArray("tasks").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.onEach { t ->
            val due = t.optString("due_date")
            if (due.matches(Regex("[+-]\\d+"))) t.put("due_date", today.plusDays(due.toLong()).toString())
        }.associateBy { it.getString("id") }
    }
    @Volatile var update: Update? = null
    /** The form of the last task action received. */
    @Volatile var lastAction: Map<String, String> = emptyMap()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl = "http://127.0.0.1:${http.address.port}/projects/board2"

    fun start() = apply {
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path.endsWith("/api_app_update") -> update?.let { u ->
                reply(ex, 200, JSONObject().put("version_code", u.versionCode).put("version_name", u.versionName)
                    .put("notes", u.notes).put("apk_url", "$baseUrl/app.apk"))
            } ?: reply(ex, 404, JSONObject().put("error", "No update"))
            path.endsWith("/app.apk") && update != null -> {
                val bytes = update!!.apk.readBytes()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            else -> {
                val uid = users.optInt(ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer "), -1)
                when {
                    uid < 0 -> reply(ex, 401, JSONObject().put("error", "Invalid token"))
                    path.endsWith("/api_tasks") -> reply(ex, 200, JSONObject().put("tasks", JSONArray(list(uid, form(ex.requestURI.rawQuery)))))
                    path.endsWith("/api_task_action") && ex.requestMethod == "POST" ->
                        reply(ex, 200, act(form(ex.requestBody.readBytes().decodeToString())))
                    else -> reply(ex, 404, JSONObject().put("error", "Not found"))
                }
            }
        }
    }

    @Synchronized
    private fun list(uid: Int, q: Map<String, String>): List<JSONObject> {
        val week = today.plusDays(7).toString()
        val now = today.toString()
        return tasks.values.filter { t ->
            val due = t.optString("due_date")
            val member = members.optJSONArray(t.optString("project_id"))?.let { m -> (0 until m.length()).any { m.getInt(it) == uid } } == true
            val own = t.optInt("owner_uid") == uid
            t.optString("status") != "done" &&
                when (q["scope"]) { "owned" -> own; "member" -> member && !own; else -> own || member } &&
                when (q["due"]) {
                    "today" -> due == now
                    "overdue" -> due.isNotEmpty() && due < now
                    "week" -> due.isNotEmpty() && due >= now && due < week
                    "all" -> true
                    else -> due.isNotEmpty() && due <= now
                } &&
                !(q["hide_completed_today"] == "1" && t.optBoolean("completed_today") && !oneTime(t))
        }.sortedWith(compareBy({ it.optString("due_date").ifEmpty { "9" } }, { it.optString("due_time") }))
            .take(q["limit"]?.toIntOrNull() ?: 50)
    }

    @Synchronized
    private fun act(p: Map<String, String>): JSONObject {
        lastAction = p
        val t = tasks[p["task"]]?.takeIf {
            it.optString("project_id") == p["project"] && it.optString("category_id") == p["category"]
        } ?: return JSONObject().put("ok", false).put("message", "Task not found")
        val message = when (p["action"]) {
            "complete" -> if (oneTime(t)) { t.put("status", "done"); "Completed" } else { t.put("completed_today", true); "Cycle completed" }
            "snooze" -> today.plusDays(1).toString().let { t.put("snoozed", true).put("snoozed_until", it); "Snoozed until $it" }
            "unsnooze" -> { t.put("snoozed", false).put("snoozed_until", ""); "Un-snoozed" }
            "edit" -> {
                listOf("title", "due_date", "due_time", "recurrence", "author_note").forEach { k -> p[k]?.let { t.put(k, it) } }
                "Saved"
            }
            else -> return JSONObject().put("ok", false).put("message", "Unknown action")
        }
        return JSONObject().put("ok", true).put("message", message)
    }

    private fun oneTime(t: JSONObject) = t.optString("recurrence", "none") in setOf("", "none")

    private fun form(s: String?): Map<String, String> = s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val kv = it.split("=", limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
