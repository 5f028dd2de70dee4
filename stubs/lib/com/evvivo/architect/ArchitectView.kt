/*
 * Stand-in for the AR engine's view (a renderer: the engine's internals are the com/evvivo sources
 * kept out of the build): only what the two AR screens call. It shows which world it holds and
 * hands the world's messages (recognized targets, close requests) to the screen's listener.
 */
package com.evvivo.architect

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONObject

class ArchitectView(context: Context) : FrameLayout(context) {
    fun interface WorldListener {
        fun onWorldMessage(message: JSONObject)
    }

    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0x26, 0x32, 0x38))
    }
    private var listener: WorldListener? = null
    var loadedUrl: String? = null
        private set

    init {
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setWorldListener(listener: WorldListener?) { this.listener = listener }

    fun load(url: String?) {
        loadedUrl = url
        label.text = "AR: $url"
    }

    /** What the world sends to the app: the engine hands it to the screen. */
    fun deliverWorldMessage(message: JSONObject) { listener?.onWorldMessage(message) }

    fun onDestroy() { listener = null }
}
