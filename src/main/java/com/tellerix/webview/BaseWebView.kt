/*
 * A WebView base class for ads, with one switch for the features an ad's page may use.
 */
package com.tellerix.webview

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView

/** The web view an ad runs in. */
open class BaseWebView(context: Context?) : WebView(context!!) {

    /** Turns on, or off, what the platform offers an ad's page: its scripts, storage and media. */
    fun enablePlugins(enabled: Boolean) {
        settings.javaScriptEnabled = enabled
        settings.domStorageEnabled = enabled
        // This one is inverted: enabling lets media play without a user gesture, and disabling
        // requires one again.
        settings.mediaPlaybackRequiresUserGesture = !enabled
        settings.pluginState = if (enabled) WebSettings.PluginState.ON else WebSettings.PluginState.OFF
    }
}
