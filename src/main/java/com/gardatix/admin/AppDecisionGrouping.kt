/*
 * Keys each decision by the activity's choice for its package name under the config, so Kotlin's
 * Grouping operations can bucket decisions by that choice.
 */
package com.gardatix.admin

import com.gardatix.config.FocusConfig
import com.gardatix.launcher.Decision

/** groups the apps by the config's choice for their package */
internal class AppDecisionGrouping(
    private val source: Iterable<Decision>,
    private val activity: AdminActivity,
    private val config: FocusConfig
) : Grouping<Decision, Any?> {
    override fun sourceIterator(): Iterator<Decision> = source.iterator()
    override fun keyOf(element: Decision): Any? = activity.choiceOf(config, element.packageName)
}
