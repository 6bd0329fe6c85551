/*
 * Immutable record of one task's values, with dates, times, recurrence and snooze end kept as
 * strings and ownerUid as the only numeric field.
 */
package com.daldaza.board2widget

data class Task(
    val id: String,
    val title: String,
    val status: String,
    val dueDate: String,
    val dueTime: String,
    val recurrence: String,
    val authorNote: String,
    val project: String,
    val category: String,
    val assigneeName: String,
    val completedToday: Boolean,
    val snoozed: Boolean,
    val snoozedUntil: String,
    val ownerUid: Int,
    val projectId: String,
    val categoryId: String,
    val path: String
)
