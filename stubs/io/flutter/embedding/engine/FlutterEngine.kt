// Stand-in for the Flutter embedding's FlutterEngine (not served by any registry): it holds the
// messenger that Dart's calls come through and the registry of the plugins added to it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val binaryMessenger = BinaryMessenger()
    val plugins = PluginRegistry(context.applicationContext, binaryMessenger)

    /**
     * Only detaches plugins; Flutter's destroy also releases the engine.
     */
    fun destroy() = plugins.removeAll()
}
