/*
 * Shows the whole path in one run: a Robolectric activity, a USB printer that already has
 * permission, and three calls made as Dart whose replies are printed rather than asserted.
 */
package link.prys.quick_accounting

import android.hardware.usb.UsbManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, not part of the test run: launches CustomMainActivity under Robolectric,
 * plugs in a USB receipt printer and, playing Dart, prints the plugins' replies.
 * Run it with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(CustomMainActivity::class.java).setup().get()
        val printer = usbDevice(2, vendorId = 0x0519, product = "TSP100 Receipt Printer", manufacturer = "Star Micronics")
        // Passing true grants permission for the printer up front, so printToUSB can send without
        // a permission request.
        shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(printer, true)

        println("usb_printer discoverUSBPrinters -> " + activity.call("usb_printer", "discoverUSBPrinters").await().value)
        val receipt = "Quick Accounting\nTotal R 42.00\n\n".toByteArray()
        // device_id is an Int on this channel, and the receipt travels as its raw bytes.
        println("usb_printer printToUSB -> " + activity.call("usb_printer", "printToUSB", mapOf("device_id" to 2, "data" to receipt)).await().value)
        println("unified_hardware discoverUSBDevices -> " + activity.call("unified_hardware", "discoverUSBDevices").await().value)
    }
}
