/*
 * Holds the names of the task intent extras, so senders and TaskDetailActivity use the same
 * strings; TaskDetailActivity does not read ASSIGNEE, CATEGORY, PROJECT or STATUS.
 */
package com.daldaza.board2widget

// Keys for task data passed as intent extras.
object TaskKeys {
    const val ID = "id"
    const val CATEGORY_ID = "category_id"
    const val OWNER_UID = "owner_uid"
    const val PROJECT_ID = "project_id"
    const val TITLE = "title"
    const val DUE_DATE = "due_date"
    const val DUE_TIME = "due_time"
    const val RECURRENCE = "recurrence"
    const val AUTHOR_NOTE = "author_note"
    const val SNOOZED = "snoozed"

    const val ASSIGNEE = "assignee_name"
    const val CATEGORY = "category"
    const val PROJECT = "project"
    const val STATUS = "status"
}
