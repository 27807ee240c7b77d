/*
 * WebView built on BaseWebView that sends link handling through ClickWebViewClient with the given
 * IClickByAds and loads an HTML string directly.
 */
package com.tellerix.webview

import android.content.Context
import android.util.Base64
import com.tellerix.ui.IClickByAds

class InterstitialWebView(context: Context?,clickObj:IClickByAds) :BaseWebView(context){

     init {
         setWebViewClient(ClickWebViewClient(clickObj))
     }

    fun loadHTML(htmlBody: String) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            // android.util.Base64 needs API level 8
            loadData(Base64.encodeToString(htmlBody.toByteArray(Charsets.UTF_8), Base64.DEFAULT),
                    "text/html; charset=utf-8",
                    "base64")
        } else {
            loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + htmlBody,
                    "text/html; charset=UTF-8", null)
        }
    }
}
