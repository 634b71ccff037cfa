/*
 * Hands the activity to Policies.apply under the "admin" label.
 */
package com.gardatix.admin

fun applyAdminPolicy(activity: AdminActivity) {
    Policies.apply(activity, "admin")
}
