/*
 * Full-screen ad screen that shows the HTML passed in the launching intent's "htmlBody" extra. It
 * reports its lifecycle on the default EventBus: AdEvent(0) when created, then on destroy
 * AdEvent(2) if the ad was clicked or AdEvent(1) otherwise.
 */
package com.tellerix.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.tellerix.AdEvent
import com.tellerix.webview.InterstitialWebView
import org.greenrobot.eventbus.EventBus

open class AdActivity : BaseAdActivity() {

    private lateinit var mHtmlInterstitialWebView: InterstitialWebView
    private var isClick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isClick = false
        EventBus.getDefault().post(AdEvent(0))
    }

    override fun onDestroy() {
        if (isClick) {
            EventBus.getDefault().post(AdEvent(2))
        } else {
            EventBus.getDefault().post(AdEvent(1))
        }
        super.onDestroy()
    }

    override fun getAdView(): View {
        mHtmlInterstitialWebView = InterstitialWebView(this, object : IClickByAds {
            override fun onClick(uri: Uri): Boolean {
                openDefaultBrowser(uri)
                // Marks the ad as clicked so that onDestroy posts AdEvent(2), then closes the
                // screen.
                isClick = true
                finish()
                return false
            }
        })
        mHtmlInterstitialWebView.enablePlugins(true)
        val htmlBody = intent.extras.getString("htmlBody")
        mHtmlInterstitialWebView.loadHTML(htmlBody)
        return mHtmlInterstitialWebView
    }

    private fun openDefaultBrowser(uri: Uri) {
        val urlIntent = Intent(Intent.ACTION_VIEW, uri)
        // Starts the browser only when some activity can handle the URI, which avoids an
        // ActivityNotFoundException.
        if (urlIntent.resolveActivity(packageManager) != null) {
            startActivity(urlIntent)
        }
    }
}
