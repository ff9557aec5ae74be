/*
 * Drives the payment_hardware channel the way Dart would, under Robolectric. It covers USB
 * terminal discovery, Bluetooth and TCP connections, the USB and serial connections, payments, a
 * connection test and permissions. Each test builds a fresh activity, so the plugins start out
 * attached. send returns a Reply at once, while call also awaits it. Permissions are granted on
 * the application's shadow before the call that needs them.
 */
package link.prys.quick_accounting

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.hardware.usb.UsbManager
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentHardwarePluginTest {
    private lateinit var activity: CustomMainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(CustomMainActivity::class.java).setup().get()
    }

    /**
     * send does not wait, so several calls can be in flight before any reply is awaited, as the
     * payment test relies on.
     */
    private fun send(method: String, arguments: Map<String, Any?> = emptyMap()) = activity.call("payment_hardware", method, arguments)

    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()) = send(method, arguments).await()

    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    @Test
    fun discoverUSBDevicesListsPaymentTerminalsOnly() {
        val usb = shadowOf(activity.getSystemService(UsbManager::class.java))
        // Devices 1 and 2 must come back and device 3, a receipt printer, must not.
        usb.addOrUpdateUsbDevice(usbDevice(1, vendorId = 0x2207, product = "P2 Pro", manufacturer = "SUNMI"), false)
        usb.addOrUpdateUsbDevice(usbDevice(2, vendorId = 0x1234, product = "Payment Terminal"), false)
        usb.addOrUpdateUsbDevice(usbDevice(3, vendorId = 0x04B8, product = "Receipt Printer", manufacturer = "Epson"), false)

        // device_id comes back as a String on this channel, while usb_printer gives an Int.
        val devices = call("discoverUSBDevices").list.associateBy { it["device_id"] }
        assertEquals(setOf("1", "2"), devices.keys)
        // The expected device_path is built from the id rather than taken from the device's name,
        // and the missing serial is expected as an empty string.
        assertEquals(mapOf("device_id" to "1", "device_name" to "P2 Pro", "vendor_id" to 0x2207, "product_id" to 0x0101,
            "device_path" to "/dev/usb/device1", "manufacturer" to "SUNMI", "serial" to ""), devices["1"])
    }

    @Test
    fun connectBluetoothOpensAnRfcommSocketThatDisconnectCloses() {
        val address = "00:11:22:33:44:55"
        // The permission check is exercised first, with valid arguments; the argument check is
        // exercised only after the permission is granted.
        assertEquals("PERMISSION_ERROR", call("connectBluetooth", mapOf("device_address" to address)).errorCode)
        grant(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("INVALID_ARGS", call("connectBluetooth").errorCode)

        assertEquals(true, call("connectBluetooth", mapOf("device_address" to address, "device_name" to "Sunmi P2")).value)
        // The test takes this socket to be the one the plugin connected, found by the same address
        // and the same UUID that the plugin is expected to use.
        @Suppress("DEPRECATION")
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        assertTrue(socket.isConnected)
        assertEquals(true, call("disconnectBluetooth").value)
        assertFalse(socket.isConnected)
    }

    @Test
    fun connectNetworkOpensATcpSocketThatDisconnectCloses() {
        // Port 0 lets the system pick a free loopback port, and the 5 s soTimeout keeps accept and
        // read from hanging the test if the plugin never connects or never closes.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { peer ->
            peer.soTimeout = 5_000
            // Connecting succeeds before the test accepts, because the listen backlog of 50 holds
            // the pending connection.
            assertEquals(true, call("connectNetwork", mapOf("host_port" to "127.0.0.1:${peer.localPort}")).value)
            peer.accept().use { terminal ->
                terminal.soTimeout = 5_000
                assertEquals(true, call("disconnectNetwork").value)
                // A read of -1 is end of stream, which shows that the plugin really closed its
                // side.
                assertEquals(-1, terminal.getInputStream().read())
            }
        }
    }

    @Test
    fun connectNetworkRefusesABadHostPortAndReportsAClosedPort() {
        // host_port needs a colon and a numeric port; both malformed forms give INVALID_ARGS.
        assertEquals("INVALID_ARGS", call("connectNetwork", mapOf("host_port" to "127.0.0.1")).errorCode)
        assertEquals("INVALID_ARGS", call("connectNetwork", mapOf("host_port" to "127.0.0.1:printer")).errorCode)
        // Binding a server socket and closing it at once yields a port that is very likely free,
        // so a connect to it is refused.
        val closedPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals("NETWORK_CONNECTION_ERROR", call("connectNetwork", mapOf("host_port" to "127.0.0.1:$closedPort")).errorCode)
    }

    @Test
    fun usbAndSerialConnectionsAnswerAsSimulated() {
        // These connections answer true without touching any device; only a missing device_id is
        // refused.
        assertEquals("INVALID_ARGS", call("connectUSB").errorCode)
        assertEquals(true, call("connectUSB", mapOf("device_id" to "1")).value)
        assertEquals(true, call("disconnectUSB").value)
        assertEquals(true, call("connectSerial", mapOf("port" to "/dev/ttyS1")).value)
        assertEquals(true, call("disconnectSerial").value)
    }

    @Test
    fun processPaymentAnswersPerDeviceTypeWithTheAmountAndCurrency() {
        // All three payments are sent before any reply is awaited, so the channel has to handle
        // calls that are in flight together.
        val payment = { type: String, currency: String? -> send("processPayment",
            mapOf("device_id" to "1", "device_type" to type, "amount" to 42.5, "currency" to currency)) }
        val sunmi = payment("PaymentDeviceType.sunmi", "USD")
        // A null currency is expected to come back as ZAR.
        val ingenico = payment("PaymentDeviceType.ingenico", null)
        val other = payment("PaymentDeviceType.pax", "EUR")

        // Each reference must start with a prefix for its device type; pax matches neither sunmi
        // nor ingenico, so it falls to GENERIC_.
        for ((reply, expected) in listOf(sunmi to listOf("SUNMI_", "USD"), ingenico to listOf("INGENICO_", "ZAR"), other to listOf("GENERIC_", "EUR"))) {
            val answer = reply.await().map
            assertTrue(answer["reference"].toString().startsWith(expected[0]))
            assertEquals(listOf(true, 42.5, expected[1]), listOf(answer["success"], answer["amount"], answer["currency"]))
        }
        // other was already awaited in the loop, so its map can be read directly.
        assertEquals("PaymentDeviceType.pax", other.map["device_type"])
        // A payment without an amount is refused with INVALID_ARGS.
        assertEquals("INVALID_ARGS", call("processPayment", mapOf("device_id" to "1", "device_type" to "PaymentDeviceType.sunmi")).errorCode)
    }

    @Test
    fun testConnectionEchoesTheDeviceAndConnectionType() {
        val answer = call("testConnection", mapOf("device_type" to "PaymentDeviceType.sunmi", "connection_type" to "bluetooth")).map
        assertEquals(listOf(true, "PaymentDeviceType.sunmi", "bluetooth"), listOf(answer["success"], answer["device_type"], answer["connection_type"]))
    }

    @Test
    fun checkPermissionsReportsEachGrant() {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        // BLUETOOTH_CONNECT was never granted, so it reads false; location follows
        // ACCESS_FINE_LOCATION.
        assertEquals(mapOf("bluetooth_scan" to true, "bluetooth_connect" to false, "location" to true), call("checkPermissions").value)
    }

    @Test
    fun requestPermissionsAsksTheActivityWhileThereIsOne() {
        // The reply is true as soon as the request is made, without waiting for any answer to the
        // request.
        assertEquals(true, call("requestPermissions").value)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)

        // Detaching only the activity, and not the engine, leaves the channel registered, so the
        // plugin must answer NO_ACTIVITY instead of the messenger throwing.
        activity.flutterEngine!!.plugins.detachFromActivity()
        assertEquals("NO_ACTIVITY", call("requestPermissions").errorCode)
    }
}
