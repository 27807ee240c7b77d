/*
 * Base for full-screen ad screens: a subclass supplies the ad view, which is wrapped in a
 * CloseableLayout whose close action finishes the activity.
 */
package com.tellerix.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

abstract class BaseAdActivity : Activity() {

    private lateinit var mClosableLayout: CloseableLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // A subclass's getAdView runs here, before any subclass onCreate code that follows its
        // super call.
        val adView = getAdView()
        mClosableLayout = CloseableLayout(this)
        mClosableLayout.setOnCloseListener(object :CloseableLayout.OnCloseListener{
            override fun onClose() {
                finish()
            }
        })
        mClosableLayout.addView(adView,  ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(mClosableLayout)
    }

    abstract fun getAdView(): View
}
