/*
 * Checks the activity's whole life under Robolectric. After setup, every hardware channel has a
 * handler and each plugin holds the activity. After destroy, the plugins have dropped the activity
 * and their channels no longer answer.
 */
package link.prys.quick_accounting

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CustomMainActivityTest {
    private val channels = listOf("unified_hardware", "usb_printer", "payment_hardware")

    @Test
    fun startRegistersThePluginsOnTheEngineAndDestroyDetachesThem() {
        val controller = Robolectric.buildActivity(CustomMainActivity::class.java).setup()
        val activity = controller.get()
        val engine = activity.flutterEngine!!
        // A method that no plugin knows comes back as notImplemented, which proves that a handler
        // listens on the channel rather than the messenger throwing.
        for (channel in channels) assertTrue(channel, activity.call(channel, "noSuchMethod").await().notImplemented)
        val plugins = listOf(UnifiedHardwarePlugin::class.java, USBPrinterPlugin::class.java, PaymentHardwarePlugin::class.java)
            .map { engine.plugins.get(it)!! }
        // The plugins' private field named activity is read by reflection, so renaming that field
        // breaks this test.
        for (plugin in plugins) assertSame(activity, ReflectionHelpers.getField(plugin, "activity"))

        controller.destroy()
        // Destroy detaches the plugins from the activity before the engine removes them, so the
        // field must be null afterwards.
        for (plugin in plugins) assertNull(ReflectionHelpers.getField(plugin, "activity"))
        for (channel in channels) {
            // Once the plugins have left the engine their handlers are gone, so the messenger
            // throws IllegalStateException for each channel instead of answering.
            assertThrows(IllegalStateException::class.java) {
                engine.binaryMessenger.invokeMethod(channel, MethodCall("noSuchMethod", null), Reply())
            }
        }
    }
}
