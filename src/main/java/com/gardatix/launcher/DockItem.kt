/*
 * The fixed shortcuts at the bottom of the home screen, each with the label the dock shows.
 */
package com.gardatix.launcher

/** A dock shortcut; HomeActivity.openDock picks the intent for each. */
enum class DockItem(val label: String) {
    PHONE("Phone"),
    MESSAGES("Messages"),
    CAMERA("Camera"),
}
