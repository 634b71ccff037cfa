/*
 * Fixed home-screen banners. Each constant bundles a title, one line of body text and a short
 * label for its action button.
 */
package com.gardatix.launcher

enum class HomeBanner(val title: String, val text: String, val action: String) {
    SETUP(
        title = "Finish setting up GardaTix",
        text = "Permissions, password and apps, step by step.",
        action = "Start",
    ),
    SET_HOME(
        title = "Make GardaTix your home screen",
        text = "Then the Home button brings you here.",
        action = "Set",
    ),
}
