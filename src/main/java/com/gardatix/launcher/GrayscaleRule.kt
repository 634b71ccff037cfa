/*
 * Maps the wanted and current grayscale state to a single switch action.
 */
package com.gardatix.launcher

/** Decides whether to switch grayscale: only when it disagrees with the
 *  current state, and only turns off a state Focus itself enabled. */
object GrayscaleRule {
    enum class Action { ENABLE, DISABLE, NOTHING }

    /**
     * Example: want=false, on=true, ours=false gives NOTHING, so grayscale that someone else
     * enabled stays on.
     */
    fun action(want: Boolean, on: Boolean, ours: Boolean, canControl: Boolean): Action =
        when {
            !canControl -> Action.NOTHING          // cannot change the setting
            want && !on -> Action.ENABLE
            !want && on && ours -> Action.DISABLE  // never undo someone else's
            else -> Action.NOTHING
        }
}
