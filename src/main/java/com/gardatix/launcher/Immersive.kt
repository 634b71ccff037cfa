/*
 * Each call to calmWindow adds one lifecycle observer and one focus listener. Both lead to
 * hideNavigationBar, which sets the swipe behaviour and then hides the bar, so every later hide
 * keeps that transient mode.
 */
package com.gardatix.launcher

import android.app.Activity

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Keeps the gesture-navigation bar out of the way: the window goes
 * edge-to-edge and the bar is hidden again on every resume and whenever
 * the window regains focus. A swipe shows it transiently.
 */
fun ComponentActivity.calmWindow() {
    enableEdgeToEdge()
    // Stops the system from drawing a contrast scrim behind the navigation bar, so the
    // edge-to-edge content is not covered when the bar appears.
    window.isNavigationBarContrastEnforced = false

    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) = hideNavigationBar()
    })
    // Hide again whenever the window regains focus.
    window.decorView.viewTreeObserver.addOnWindowFocusChangeListener { hasFocus ->
        if (hasFocus) hideNavigationBar()
    }
}

fun Activity.hideNavigationBar() {
    WindowCompat.getInsetsController(window, window.decorView).apply {
        // The behaviour is set before hiding, so a swipe shows the bar only for a moment and does
        // not bring it back for good.
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.navigationBars())
    }
}
