/*
 * A FrameLayout that hosts an ad and keeps a Close button in its top end corner. The button is
 * added first, in init, and onViewAdded brings it back to the front whenever another child is
 * added, so the ad never covers it. A click goes to the listener given to setOnCloseListener.
 * Until one is set, a click does nothing.
 */
package com.tellerix.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

/** Holds the ad full screen with a close control in its top right corner that tells its listener. */
class CloseableLayout(context: Context) : FrameLayout(context) {

    interface OnCloseListener {
        fun onClose()
    }

    /**
     * Nullable, and the click handler uses a safe call, so clicks before setOnCloseListener are
     * simply ignored.
     */
    private var mOnCloseListener: OnCloseListener? = null

    /**
     * Declared before the init block, because Kotlin runs initializers in order and onViewAdded
     * already fires for this button inside init.
     */
    val closeButton = Button(context)

    init {
        closeButton.text = "Close"
        closeButton.setTextColor(Color.WHITE)
        closeButton.setBackgroundColor(Color.DKGRAY)
        closeButton.setOnClickListener { mOnCloseListener?.onClose() }
        // Gravity END puts the button in the right corner for left-to-right layouts and in the
        // left corner for right-to-left ones.
        addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun setOnCloseListener(listener: OnCloseListener) {
        mOnCloseListener = listener
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // The ad comes after the close control: keep the control above it.
        if (child !== closeButton) {
            closeButton.bringToFront()
        }
    }
}
