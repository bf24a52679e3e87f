/*
 * Wraps the history reply: a berhasil flag, pesan text and the list of records, which may be null.
 */
package com.dorvozo.app.api

data class AttendanceHistoryResponse(
    val berhasil: Boolean?,
    val pesan: String?,
    val data: List<AttendanceHistoryItem>?
)
