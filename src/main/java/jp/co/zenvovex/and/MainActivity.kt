/*
 * Launches the Flutter UI, hands any deeplink that started it to Adjust, and registers the Device
 * plugin on the engine.
 */
package jp.co.zenvovex.and

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustDeeplink
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import jp.co.zenvovex.and.plugin.Device

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // intent.data is null when the activity starts without a URI.
        val uriData = this.intent.data
        val adjustUri = AdjustDeeplink(uriData)
        Adjust.processDeeplink(adjustUri, applicationContext)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Adding Device to the engine calls its onAttachedToEngine, which opens its channel. The
        // activity reference gives it access to preferences and the package manager.
        flutterEngine.plugins.add(Device(this))
    }
}
