/*
 * Drives the unified_hardware channel under Robolectric. It covers classifying USB devices,
 * listing bonded Bluetooth printers and terminals under both permission models, scanning a WiFi
 * subnet for network printers, and timing a TCP connect. call takes a timeout because the subnet
 * scan can run far longer than the 10 s default. A test that changes global state, such as
 * Build.VERSION.SDK_INT, restores it in a finally block.
 */
package link.prys.quick_accounting

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.hardware.usb.UsbManager
import android.net.wifi.WifiManager
import android.os.Build
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UnifiedHardwarePluginTest {
    private lateinit var activity: CustomMainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(CustomMainActivity::class.java).setup().get()
    }

    private fun call(method: String, arguments: Map<String, Any?> = emptyMap(), timeoutMs: Long = 10_000) =
        activity.call("unified_hardware", method, arguments).await(timeoutMs)

    @Test
    fun discoverUSBDevicesClassifiesPrinterRulesFirstAndNamesUnnamedDevicesByVendor() {
        val usb = shadowOf(activity.getSystemService(UsbManager::class.java))
        // An unnamed device is expected to take its name from its vendor, or USB Device when the
        // vendor has no name. Device 2's vendor 0x2207 is the one the payment_hardware test lists
        // as a terminal, but its printer name wins, because the printer rules apply first.
        usb.addOrUpdateUsbDevice(usbDevice(1, vendorId = 0x04B8, product = null), false)
        usb.addOrUpdateUsbDevice(usbDevice(2, vendorId = 0x2207, product = "POS Printer"), false)
        usb.addOrUpdateUsbDevice(usbDevice(3, vendorId = 0x1A86, product = null), false)
        usb.addOrUpdateUsbDevice(usbDevice(4, vendorId = 0x1234, product = "Keyboard", manufacturer = "Logitech"), false)
        // From API 29 a device the app has no access to refuses its serial.
        `when`(usbDevice(5, vendorId = 0x1234, product = "Mouse").also { usb.addOrUpdateUsbDevice(it, false) }.serialNumber).thenThrow(SecurityException())

        // Device 5's serialNumber throws, yet the device must still be listed, so discovery has to
        // survive the SecurityException for each device.
        val devices = call("discoverUSBDevices").list.associate { it["device_id"] to listOf(it["device_class"], it["device_name"]) }
        assertEquals(mapOf(
            "1" to listOf("printer", "Epson Device"),
            "2" to listOf("printer", "POS Printer"),
            "3" to listOf("paymentTerminal", "USB Device"),
            "4" to listOf("unknown", "Keyboard"),
            "5" to listOf("unknown", "Mouse"),
        ), devices)
    }

    @Test
    fun discoverAndroidBluetoothDevicesListsPairedPrintersAndTerminalsOnlyWithThePermissions() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val named = { address: String, name: String -> ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) } }
        // Two paired devices should be kept and the headphones dropped.
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(
            named("00:11:22:33:44:01", "POS printer"), named("00:11:22:33:44:02", "Zebra ZD410"), named("00:11:22:33:44:03", "Headphones")))

        // Before API 31 the legacy BLUETOOTH permissions are enough.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field changed by reflection, so it must be restored in finally
        // or later tests would run as API 30.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        app.grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        try {
            assertEquals(setOf("POS printer", "Zebra ZD410"), call("discoverAndroidBluetoothDevices").list.map { it["name"] }.toSet())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // On the restored SDK, BLUETOOTH_CONNECT alone still gives PERMISSION_ERROR, so the newer
        // permission model needs BLUETOOTH_SCAN as well.
        assertEquals("PERMISSION_ERROR", call("discoverAndroidBluetoothDevices").errorCode)
        app.grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val devices = call("discoverAndroidBluetoothDevices").list.associate { it["name"] to it["device_class"] }
        // A name with POS is expected to become paymentTerminal and Zebra to become printer.
        assertEquals(mapOf("POS printer" to "paymentTerminal", "Zebra ZD410" to "printer"), devices)
    }

    @Test
    fun discoverAndroidPrintersScansTheWifiSubnetOnlyWhenConnected() {
        // With no WiFi connection info set, only the fixed system-printers entry comes back,
        // within the default timeout.
        assertEquals(listOf("Android System Printers"), call("discoverAndroidPrinters").list.map { it["name"] })

        // The subnet is loopback's: the test's own printer accepts on 515 and 80 at 127.0.0.77.
        val printerHost = InetAddress.getByName("127.0.0.77")
        // Both listeners stay open for the whole scan; expecting the single port 515 shows that an
        // open port 80 on the same host adds no entry.
        ServerSocket(515, 50, printerHost).use { _ ->
            ServerSocket(80, 50, printerHost).use { _ ->
                val wifiInfo = ShadowWifiInfo.newInstance()
                shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.5"))
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)

                // The scan gets 120 s because it can take far longer than any other call.
                val printers = call("discoverAndroidPrinters", timeoutMs = 120_000).list
                // The system-printers entry stays first even when network printers are found.
                assertEquals("Android System Printers", printers[0]["name"])
                assertEquals(listOf(515), printers.filter { it["address"].toString().startsWith("127.0.0.77:") }.map { it["port"] })
            }
        }
    }

    @Test
    fun testNetworkConnectionMeasuresTheConnect() {
        // The connection completes through the listen backlog even though the test never accepts
        // it.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { peer ->
            val started = System.nanoTime()
            val reply = call("testNetworkConnection", mapOf("host" to "127.0.0.1", "port" to peer.localPort)).map
            val elapsedMs = (System.nanoTime() - started) / 1_000_000
            assertEquals(true, reply["success"])
            // Time measured around the whole call bounds response_time, which can be any Number;
            // for example, 3 fits in 0..12 when the call took 12 ms.
            assertTrue("${reply["response_time"]} of $elapsedMs ms", (reply["response_time"] as Number).toLong() in 0..elapsedMs)
        }
    }

    @Test
    fun testNetworkConnectionAnswersOnceWithAnErrorForAClosedPortOrNoHost() {
        // Binding and at once closing a server socket leaves a port that refuses the connect.
        val closedPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(false, call("testNetworkConnection", mapOf("host" to "127.0.0.1", "port" to closedPort)).map["success"])
        // With no host or port the reply is still a map with success false and an error, not a
        // channel error, and await checks that it came only once.
        val noHost = call("testNetworkConnection").map
        assertEquals(false, noHost["success"])
        assertNotNull(noHost["error"])
    }
}
