/*
 * Builds the activity that Flutter runs in and, once its engine exists, adds the three plugins
 * that answer Dart's hardware channels, each plugin attaching to the engine as it is added.
 */
package link.prys.quick_accounting

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The app's start: registers the hardware plugins on its Flutter engine. */
class CustomMainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(UnifiedHardwarePlugin())
        flutterEngine.plugins.add(USBPrinterPlugin())
        flutterEngine.plugins.add(PaymentHardwarePlugin())
    }
}
