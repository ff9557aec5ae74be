// Stand-in for the Flutter embedding's ActivityAware (not served by any registry): a plugin that
// is told when the engine's activity comes and goes.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * Holds only the activity, unlike Flutter's, which registers listeners.
 */
class ActivityPluginBinding(val activity: Activity)
