/*
 * Possible answers to an extension request; AlreadyUsed names the package that already took it.
 */
package com.gardatix.screentime

sealed interface ExtensionCheck {
    data object Available : ExtensionCheck
    data object NoLimit : ExtensionCheck
    data object LimitNotReached : ExtensionCheck
    data class AlreadyUsed(val pkg: String) : ExtensionCheck
}
