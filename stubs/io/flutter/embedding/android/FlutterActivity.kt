// Stand-in for the Flutter embedding's FlutterActivity (the embedding is not served by any
// registry): an Activity that makes a FlutterEngine on create, lets the app configure it and
// hands itself to the engine's ActivityAware plugins; on destroy it takes itself back and
// destroys the engine. No Dart runs here: tests play Dart through the engine's messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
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
    }

    /**
     * Empty in this stub, unlike Flutter's, which registers the app's generated plugins here.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let {
            it.plugins.detachFromActivity()
            it.destroy()
        }
        flutterEngine = null
        super.onDestroy()
    }
}
