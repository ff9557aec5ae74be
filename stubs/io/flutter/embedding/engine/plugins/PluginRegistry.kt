// Stand-in for the Flutter embedding's plugin registry (not served by any registry): it attaches
// each added plugin to the engine, and the ActivityAware ones to the activity while there is one.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class PluginRegistry(applicationContext: Context, binaryMessenger: BinaryMessenger) {
    private val binding = FlutterPlugin.FlutterPluginBinding(applicationContext, binaryMessenger)
    private val plugins = mutableListOf<FlutterPlugin>()
    private var attachedToActivity = false

    /**
     * Unlike Flutter's registry, this adds a second plugin of the same class, and a plugin added
     * after attachToActivity is never attached to the activity.
     */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins.find { pluginClass.isInstance(it) }

    fun attachToActivity(activity: Activity) {
        val activityBinding = ActivityPluginBinding(activity)
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(activityBinding) }
        attachedToActivity = true
    }

    fun detachFromActivity() {
        if (!attachedToActivity) return
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        attachedToActivity = false
    }

    fun removeAll() {
        detachFromActivity()
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
