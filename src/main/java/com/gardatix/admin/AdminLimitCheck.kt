/*
 * Runs the screen-time check for this activity, labelled "admin-limit".
 */
package com.gardatix.admin

import com.gardatix.screentime.ScreenTime

/** re-checks screen time from the limit editor. */
internal fun AdminActivity.checkAdminLimit() {
    ScreenTime.check(this, "admin-limit")
}
