/*
 * Provides test helpers that play Dart and USB hardware. call sends a MethodCall on a channel and
 * returns a Reply that records whatever the plugin answers. usbDevice builds a mocked device for
 * Robolectric's USB manager. A test calls, awaits the reply, then reads map or list from it.
 */
package link.prys.quick_accounting

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.Shadows.shadowOf

/** Plays Dart: hands a call to [channel] through the activity's Flutter messenger. */
fun CustomMainActivity.call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply =
    Reply().also { flutterEngine!!.binaryMessenger.invokeMethod(channel, MethodCall(method, arguments), it) }

/** What Dart gets back from one call; [await] runs the main looper until the plugin answers. */
class Reply : MethodChannel.Result {
    /**
     * Counts every answer of any kind; await demands exactly one, so a handler that answers twice
     * or never fails the test.
     */
    var count = 0
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; count++ }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode; count++ }

    override fun notImplemented() { notImplemented = true; count++ }

    /**
     * An answer posted to the main looper arrives only when Robolectric idles that looper, so the
     * loop idles it and sleeps 5 ms between passes until count leaves 0 or timeoutMs runs out.
     */
    fun await(timeoutMs: Long = 10_000): Reply {
        val end = System.currentTimeMillis() + timeoutMs
        while (count == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Fails on a timeout, with count 0, and also on a second answer that came during the
        // waiting, with count 2 or more.
        assertEquals("replies", 1, count)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    val map get() = value as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    val list get() = value as List<Map<String, Any?>>
}

/** A USB device whose one interface has one bulk endpoint of [maxPacketSize]. */
fun usbDevice(id: Int, vendorId: Int, product: String?, manufacturer: String? = null, deviceClass: Int = 0, maxPacketSize: Int = 64): UsbDevice {
    // The interface and endpoint are real objects while the device is a Mockito mock, so getters
    // not stubbed below return Mockito's defaults, such as 0 and null.
    val usbInterface = UsbInterface(0, 0, null, deviceClass, 0, 0)
    usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0)))
    val device = mock(UsbDevice::class.java)
    `when`(device.deviceId).thenReturn(id)
    // The id is padded to three digits, so id 6 gives /dev/bus/usb/001/006, the name that the
    // permission log check in USBPrinterPluginTest expects.
    `when`(device.deviceName).thenReturn("/dev/bus/usb/001/%03d".format(id))
    `when`(device.vendorId).thenReturn(vendorId)
    `when`(device.productId).thenReturn(0x0101)
    `when`(device.deviceClass).thenReturn(deviceClass)
    `when`(device.productName).thenReturn(product)
    `when`(device.manufacturerName).thenReturn(manufacturer)
    `when`(device.getInterface(0)).thenReturn(usbInterface)
    return device
}
