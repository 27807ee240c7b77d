/*
 * Sends every link the ad's page tries to open to an IClickByAds listener. The listener's Boolean
 * answer, negated, is what shouldOverrideUrlLoading returns to the web view.
 */
package com.tellerix.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.tellerix.ui.IClickByAds

/** Hands each link the user follows in the ad to [clickObj] instead of loading it in the ad. */
class ClickWebViewClient(private val clickObj: IClickByAds) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // This overload is the one used from API 24 on; it passes the request's Uri as it is.
        return !clickObj.onClick(request.url)
    }

    @Deprecated("Used before API 24")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Older platforms pass a String, which is parsed into a Uri so the listener sees the same
        // type either way.
        return !clickObj.onClick(Uri.parse(url))
    }
}
