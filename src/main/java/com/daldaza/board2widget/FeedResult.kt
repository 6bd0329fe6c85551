/*
 * Outcome of one task fetch, timestamped when the object is built.
 */
package com.daldaza.board2widget

data class FeedResult(
    val ok: Boolean,
    val tasks: List<Task> = emptyList(),
    val error: String? = null,
    val fetchedAt: Long = System.currentTimeMillis(),
)
