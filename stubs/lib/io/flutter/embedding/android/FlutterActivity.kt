/*
 * Stand-in for the Flutter embedding's FlutterActivity (Flutter is an engine that no registry
 * serves): it creates the engine, lets the app configure it, attaches the activity to the plug-ins
 * and shows a plain view where the Flutter UI would be drawn.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(this)
        setContentView(TextView(this).apply {
            text = "Flutter UI"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0x02, 0x56, 0x9B))
        })
    }

    /** As Flutter does: registers the plug-ins from packages through the app's GeneratedPluginRegistrant. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getDeclaredMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, flutterEngine)
        } catch (e: Exception) {
            Log.w("FlutterActivity", "plug-ins from packages not registered: $e")
        }
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        super.onDestroy()
    }
}
