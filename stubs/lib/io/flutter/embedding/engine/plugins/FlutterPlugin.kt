/*
 * Stand-in for the Flutter embedding's plug-in API (Flutter is an engine that no registry serves):
 * only the members the app and its plug-ins call. The engine's registry attaches each plug-in that
 * is added (onAttachedToEngine) and, for an ActivityAware one, the activity (onAttachedToActivity).
 */
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

interface FlutterPlugin {
    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val platformViewRegistry: PlatformViewRegistry
    )

    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        plugins += plugin
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun has(pluginClass: Class<out FlutterPlugin>) = plugins.any { pluginClass.isInstance(it) }

    fun attachToActivity(activity: Activity) {
        val activityBinding = ActivityPluginBinding(activity)
        this.activityBinding = activityBinding
        plugins.forEach { (it as? ActivityAware)?.onAttachedToActivity(activityBinding) }
    }

    fun removeAll() {
        if (activityBinding != null) {
            plugins.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
            activityBinding = null
        }
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
