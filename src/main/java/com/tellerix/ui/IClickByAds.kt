/*
 * Declares the callback that receives the Uri of each link followed in an ad.
 */
package com.tellerix.ui

import android.net.Uri

/** Told when the user follows a link in an ad. */
interface IClickByAds {
    fun onClick(uri: Uri): Boolean
}
