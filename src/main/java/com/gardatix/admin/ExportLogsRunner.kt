/*
 * A suspending wrapper that only calls the activity's exportLogs.
 */
package com.gardatix.admin

/** runs the Logs tab's export. */
internal suspend fun AdminActivity.runExportLogs() {
    exportLogs()
}
