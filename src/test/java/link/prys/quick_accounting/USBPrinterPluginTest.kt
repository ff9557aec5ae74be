/*
 * Drives the usb_printer channel under Robolectric. It checks which attached devices count as
 * printers, the permission checks and requests, and printing in chunks through a recording shadow
 * of UsbDeviceConnection. Devices are registered on ShadowUsbManager with a permission flag, and
 * each call is awaited before its result is read. RecordingUsbConnection keeps its records in
 * shared static lists, so a test clears them before the call it inspects.
 */
package link.prys.quick_accounting

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import java.util.Collections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

@RunWith(RobolectricTestRunner::class)
class USBPrinterPluginTest {
    private lateinit var activity: CustomMainActivity
    private lateinit var usb: ShadowUsbManager

    @Before
    fun start() {
        activity = Robolectric.buildActivity(CustomMainActivity::class.java).setup().get()
        usb = shadowOf(activity.getSystemService(UsbManager::class.java))
    }

    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()) = activity.call("usb_printer", method, arguments).await()

    @Test
    fun discoverUSBPrintersListsPrintersByVendorClassOrNameWithTheirPermission() {
        // Device 1 is expected to count by its vendor, device 2 by its device class even though it
        // has no name, and device 3 by its product name; device 4 matches none of these and is
        // left out.
        usb.addOrUpdateUsbDevice(usbDevice(1, vendorId = 0x04B8, product = "Scanner"), true)
        usb.addOrUpdateUsbDevice(usbDevice(2, vendorId = 0x1234, product = null, deviceClass = 7), false)
        usb.addOrUpdateUsbDevice(usbDevice(3, vendorId = 0x1234, product = "Thermal 80mm"), false)
        usb.addOrUpdateUsbDevice(usbDevice(4, vendorId = 0x1234, product = "Keyboard", manufacturer = "Logitech"), true)

        // device_id is an Int here, unlike the String ids of payment_hardware.
        val printers = call("discoverUSBPrinters").list.associateBy { it["device_id"] }
        assertEquals(setOf(1, 2, 3), printers.keys)
        // has_permission follows the flag given to addOrUpdateUsbDevice, and status follows it:
        // available with permission, permission_required without.
        assertEquals(listOf(true, "available"), listOf(printers[1]!!["has_permission"], printers[1]!!["status"]))
        assertEquals(listOf(false, "permission_required"), listOf(printers[3]!!["has_permission"], printers[3]!!["status"]))
        // A device with no product name is given a name built from its id.
        assertEquals("USB Printer 2", printers[2]!!["name"])
    }

    @Test
    fun hasUSBPermissionFollowsTheGrant() {
        val printer = usbDevice(5, vendorId = 0x04B8, product = "Printer")
        usb.addOrUpdateUsbDevice(printer, false)
        assertEquals(false, call("hasUSBPermission", mapOf("device_id" to 5)).value)
        // Adding the same device again with true changes the grant, so the next check sees the
        // permission.
        usb.addOrUpdateUsbDevice(printer, true)
        assertEquals(true, call("hasUSBPermission", mapOf("device_id" to 5)).value)
        // An unknown id answers false rather than an error, while a missing device_id is an
        // INVALID_ARGUMENT error.
        assertEquals(false, call("hasUSBPermission", mapOf("device_id" to 99)).value)
        assertEquals("INVALID_ARGUMENT", call("hasUSBPermission").errorCode)
    }

    @Test
    fun requestUSBPermissionAsksTheSystemAndTheAnswerReachesTheReceiver() {
        val printer = usbDevice(6, vendorId = 0x04B8, product = "Printer")
        usb.addOrUpdateUsbDevice(printer, false)
        // The call answers true as soon as the request is made; the grant itself arrives later by
        // broadcast.
        assertEquals(true, call("requestUSBPermission", mapOf("device_id" to 6)).value)

        // The system answers through the PendingIntent that the plugin handed to UsbManager, explicit to this app.
        val answer = PendingIntent.getBroadcast(activity, 0, Intent("link.prys.quick_accounting.USB_PERMISSION").setPackage(activity.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        // The lookup used FLAG_NO_CREATE, so answer is null and the test fails unless the plugin
        // registered a matching PendingIntent. The extras carry the device and the grant in the
        // same way the system's answer would.
        answer.send(activity, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // log is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver logs the device by deviceName, which usbDevice pads to 006 for id 6.
        assertTrue(ShadowLog.getLogsForTag("USBPrinterPlugin").any { it.msg == "USB permission granted for /dev/bus/usb/001/006" })

        assertEquals("DEVICE_NOT_FOUND", call("requestUSBPermission", mapOf("device_id" to 99)).errorCode)
    }

    @Test
    @Config(shadows = [RecordingUsbConnection::class])
    fun printToUSBSendsTheBytesInChunksOfTheMaxPacketSize() {
        usb.addOrUpdateUsbDevice(usbDevice(7, vendorId = 0x04B8, product = "Printer", maxPacketSize = 64), true)
        val data = ByteArray(150) { it.toByte() }
        // The list is static and shared across tests, so it is cleared before the call under test.
        RecordingUsbConnection.transfers.clear()

        assertEquals(150, call("printToUSB", mapOf("device_id" to 7, "data" to data)).map["bytes_sent"])
        // With a max packet size of 64, 150 bytes go out as 64, then 64 (128 sent), then 150 − 128
        // = 22.
        assertEquals(listOf(64, 64, 22), RecordingUsbConnection.transfers.map { it.size })
        // Joining the chunks in order must give back the data, so no byte may be lost, repeated or
        // reordered.
        assertArrayEquals(data, RecordingUsbConnection.transfers.reduce { a, b -> a + b })

        // A printer interface behind another, whose first endpoint is its bulk IN.
        val printer = usbDevice(9, vendorId = 0x04B8, product = "Printer")
        val printerInterface = UsbInterface(1, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2)
        printerInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        // Stubbing interfaceCount to 2 lets the plugin see both interfaces; left unstubbed, the
        // mock would answer 0.
        `when`(printer.interfaceCount).thenReturn(2)
        `when`(printer.getInterface(1)).thenReturn(printerInterface)
        usb.addOrUpdateUsbDevice(printer, true)
        RecordingUsbConnection.endpoints.clear()
        assertEquals(3, call("printToUSB", mapOf("device_id" to 9, "data" to byteArrayOf(1, 2, 3))).map["bytes_sent"])
        // Only the OUT endpoint 0x02 on the second interface may receive the bytes, so both
        // interface 0 and the IN endpoint must be passed over.
        assertEquals(listOf(0x02), RecordingUsbConnection.endpoints)
    }

    @Test
    fun printToUSBRefusesWithoutPermissionDeviceOrData() {
        usb.addOrUpdateUsbDevice(usbDevice(8, vendorId = 0x04B8, product = "Printer"), false)
        // Missing permission, an unknown id and missing data each give their own error code.
        assertEquals("PERMISSION_DENIED", call("printToUSB", mapOf("device_id" to 8, "data" to byteArrayOf(1))).errorCode)
        assertEquals("DEVICE_NOT_FOUND", call("printToUSB", mapOf("device_id" to 99, "data" to byteArrayOf(1))).errorCode)
        assertEquals("INVALID_ARGUMENT", call("printToUSB", mapOf("device_id" to 8)).errorCode)
    }
}

/** Robolectric's own USB connection, recording each bulk transfer that reaches the device. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // copyOf(length) records only the bytes that this call sends, since the buffer may be
        // longer than length.
        transfers.add(buffer.copyOf(length))
        endpoints.add(endpoint.address)
        // The shadow's own result is still returned, so the plugin sees the transfer exactly as
        // Robolectric reports it.
        return super.bulkTransfer(endpoint, buffer, length, timeout)
    }

    companion object {
        /**
         * These lists are static and shared by every test; synchronizedList serializes the adds
         * and reads, whichever thread bulkTransfer runs on.
         */
        val transfers: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())
        val endpoints: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    }
}
