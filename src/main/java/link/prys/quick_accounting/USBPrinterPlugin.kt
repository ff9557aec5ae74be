/*
 * Exposes USB printer discovery, permission handling and raw printing to Flutter over the method
 * channel named by CHANNEL_NAME. Calls arrive in onMethodCall and go to one handler each, and
 * every handler answers through Flutter's Result exactly once, either with success or with an
 * error code. All handlers look devices up in the UsbManager device list by the numeric deviceId
 * that discovery reports, so a Dart caller is expected to discover, then request or check
 * permission, then print. Printing runs on an IO coroutine scope that is cancelled when the plugin
 * detaches from the engine.
 */
package link.prys.quick_accounting

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lifecycle callbacks set the shared state, namely the channel, the application context,
 * usbManager and the receiver, before any method call can reach the handlers.
 */
class USBPrinterPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    companion object {
        private const val TAG = "USBPrinterPlugin"
        private const val CHANNEL_NAME = "usb_printer"
        /**
         * Used both as the receiver's filter action and as the permission PendingIntent action, so
         * the two must stay identical or the system's reply is never delivered.
         */
        private const val ACTION_USB_PERMISSION = "link.prys.quick_accounting.USB_PERMISSION"
        
        // Common USB printer vendor IDs
        private val PRINTER_VENDOR_IDS = setOf(
            0x04B8, 0x04A9, 0x03F0, 0x04F9, 0x04E8, 0x0519,
            0x0B9E, 0x0DD4, 0x1CB0, 0x6868, 0x1504, 0x0924
        )
    }

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Holds the activity only when it is a CustomMainActivity; any other activity type leaves it
     * null because of the safe cast.
     */
    private var activity: CustomMainActivity? = null
    /**
     * Nullable until onAttachedToEngine runs; every call through it uses ?. so lookups before then
     * yield null or false.
     */
    private var usbManager: UsbManager? = null
    /**
     * SupervisorJob keeps one failed print coroutine from cancelling other prints running in the
     * same scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Receives the system's answer to requestPermission and only logs it, so Dart learns the
     * outcome by calling hasUSBPermission or discoverUSBPrinters again.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION == intent.action) {
                synchronized(this) {
                    // API 33 added the typed getParcelableExtra overload; older versions need the
                    // untyped, deprecated form.
                    val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    }

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        device?.let {
                            Log.d(TAG, "USB permission granted for ${it.deviceName}")
                        }
                    } else {
                        Log.d(TAG, "USB permission denied")
                    }
                }
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Registered as not exported, so only broadcasts addressed to this package, like the one
        // built in requestUSBPermission, reach it.
        ContextCompat.registerReceiver(context, usbReceiver, IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Cancels any print still running, so its Result may never be answered.
        scope.cancel()
        try {
            // Unregistering throws if the receiver is not registered, so the failure is logged
            // instead of crashing detach.
            context.unregisterReceiver(usbReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering USB receiver", e)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as? CustomMainActivity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as? CustomMainActivity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * Method names must match the Dart side exactly; any other name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "discoverUSBPrinters" -> discoverUSBPrinters(result)
            "hasUSBPermission" -> hasUSBPermission(call, result)
            "requestUSBPermission" -> requestUSBPermission(call, result)
            "printToUSB" -> printToUSB(call, result)
            else -> result.notImplemented()
        }
    }

    private fun discoverUSBPrinters(result: Result) {
        try {
            Log.d(TAG, "=== USB PRINTER DISCOVERY START ===")
            val printers = mutableListOf<Map<String, Any>>()
            
            // deviceList maps the device path to the UsbDevice; the path becomes the "address"
            // field and deviceId becomes the handle used by every other call.
            usbManager?.deviceList?.forEach { (deviceName, device) ->
                Log.d(TAG, "Found USB device: $deviceName")
                Log.d(TAG, "  Vendor ID: 0x${device.vendorId.toString(16)}")
                Log.d(TAG, "  Product ID: 0x${device.productId.toString(16)}")
                Log.d(TAG, "  Device Class: ${device.deviceClass}")
                Log.d(TAG, "  Product Name: ${device.productName}")
                Log.d(TAG, "  Manufacturer: ${device.manufacturerName}")
                
                if (isPrinterDevice(device)) {
                    // Permission is read once per scan, so the "status" value can go stale after
                    // the user answers a later permission dialog.
                    val hasPermission = usbManager?.hasPermission(device) ?: false
                    
                    // For deviceId 1003 with no product name this yields id "usb_1003" and name
                    // "USB Printer 1003"; manufacturer and serial fall back to "Unknown" and an
                    // empty string.
                    printers.add(
                        mapOf(
                            "id" to "usb_${device.deviceId}",
                            "name" to (device.productName ?: "USB Printer ${device.deviceId}"),
                            "address" to deviceName,
                            "vendor_id" to device.vendorId,
                            "product_id" to device.productId,
                            "manufacturer" to (device.manufacturerName ?: "Unknown"),
                            // From API 29 reading the serial without access throws SecurityException.
                            "serial" to ((try { device.serialNumber } catch (e: SecurityException) { null }) ?: ""),
                            "device_id" to device.deviceId,
                            "has_permission" to hasPermission,
                            "status" to if (hasPermission) "available" else "permission_required"
                        )
                    )
                    Log.d(TAG, "✓ Identified as printer: ${device.productName}")
                }
            }
            
            Log.d(TAG, "Found ${printers.size} USB printers")
            // An empty list is a normal result when nothing attached matches isPrinterDevice.
            result.success(printers)
        } catch (e: Exception) {
            Log.e(TAG, "USB discovery error", e)
            result.error("USB_DISCOVERY_ERROR", e.message, null)
        }
    }
    
    /**
     * Tests are ordered from cheapest to loosest: the vendor ID set, then the USB printer class,
     * then keyword substrings. The first match wins.
     */
    private fun isPrinterDevice(device: UsbDevice): Boolean {
        // Check by vendor ID
        if (PRINTER_VENDOR_IDS.contains(device.vendorId)) {
            return true
        }
        
        // Check by device class, or by interface class when the device leaves its own class 0
        if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER || (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }) {
            return true
        }
        
        // Check by product name containing printer keywords
        val productName = device.productName?.lowercase() ?: ""
        val manufacturerName = device.manufacturerName?.lowercase() ?: ""
        val printerKeywords = listOf(
            "printer", "print", "pos", "thermal", "receipt", "escpos", "esc/pos",
            "xprinter", "rongta", "bixolon"
        )
        
        if (printerKeywords.any { productName.contains(it) || manufacturerName.contains(it) }) {
            return true
        }
        
        return false
    }

    private fun requestUSBPermission(call: MethodCall, result: Result) {
        try {
            val deviceId = call.argument<Int>("device_id")
            if (deviceId == null) {
                result.error("INVALID_ARGUMENT", "device_id required", null)
                return
            }

            // The deviceId must be one that is currently attached; an unplugged device fails here
            // with DEVICE_NOT_FOUND.
            val device = findDeviceById(deviceId)
            if (device == null) {
                result.error("DEVICE_NOT_FOUND", "USB device not found", null)
                return
            }

            // Request code 0 and the same action mean every request shares one PendingIntent. From
            // Android 12 a mutability flag is mandatory. It must be mutable here because the
            // system fills in EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, so the intent is made
            // explicit to this app: Android 14 rejects a mutable implicit one.
            val permissionIntent = PendingIntent.getBroadcast(
                context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }
            )
            // Shows the system dialog asynchronously; the user's choice arrives later at
            // usbReceiver.
            usbManager?.requestPermission(device, permissionIntent)
            
            // true only means the request was issued, not that permission was granted.
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error requesting USB permission", e)
            result.error("PERMISSION_ERROR", e.message, null)
        }
    }
    
    private fun hasUSBPermission(call: MethodCall, result: Result) {
        try {
            val deviceId = call.argument<Int>("device_id")
            if (deviceId == null) {
                result.error("INVALID_ARGUMENT", "device_id required", null)
                return
            }
            
            val device = findDeviceById(deviceId)
            // A device that is no longer attached reports false rather than an error.
            val hasPermission = device?.let { usbManager?.hasPermission(it) } ?: false
            result.success(hasPermission)
        } catch (e: Exception) {
            result.error("PERMISSION_CHECK_ERROR", e.message, null)
        }
    }

    private fun printToUSB(call: MethodCall, result: Result) {
        // USB I/O blocks, so it runs on the IO dispatcher and returns to Main for each Result
        // call, because Flutter expects replies on the platform thread.
        scope.launch {
            try {
                Log.d(TAG, "=== USB PRINT START ===")
                val deviceId = call.argument<Int>("device_id")
                val data = call.argument<ByteArray>("data")
                
                if (deviceId == null || data == null) {
                    withContext(Dispatchers.Main) {
                        result.error("INVALID_ARGUMENT", "device_id and data required", null)
                    }
                    return@launch
                }
                
                Log.d(TAG, "Device ID: $deviceId")
                Log.d(TAG, "Data size: ${data.size} bytes")

                val device = findDeviceById(deviceId)
                if (device == null) {
                    Log.e(TAG, "Device not found: $deviceId")
                    withContext(Dispatchers.Main) {
                        result.error("DEVICE_NOT_FOUND", "USB device not found", null)
                    }
                    return@launch
                }
                
                Log.d(TAG, "Device: ${device.productName ?: device.deviceName}")
                
                // Checked before opening, because openDevice needs the permission already granted.
                if (usbManager?.hasPermission(device) != true) {
                    Log.e(TAG, "No USB permission for device")
                    withContext(Dispatchers.Main) {
                        result.error("PERMISSION_DENIED", "No USB permission for device", null)
                    }
                    return@launch
                }

                val connection = usbManager?.openDevice(device)
                if (connection == null) {
                    Log.e(TAG, "Failed to open USB connection")
                    withContext(Dispatchers.Main) {
                        result.error("CONNECTION_FAILED", "Failed to open USB connection", null)
                    }
                    return@launch
                }
                Log.d(TAG, "USB connection opened")

                // The finally block closes the connection whether the transfer succeeds or throws,
                // and any exception thrown inside still reaches the outer catch as PRINT_ERROR.
                try {
                    // The printer-class interface, else interface 0.
                    val usbInterface = (0 until device.interfaceCount).map { device.getInterface(it) }
                        .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER } ?: device.getInterface(0)
                    // The force flag detaches a kernel driver that may hold the interface, which
                    // is needed before bulk transfers can be made.
                    if (!connection.claimInterface(usbInterface, true)) {
                        Log.e(TAG, "Failed to claim USB interface")
                        throw Exception("Failed to claim USB interface")
                    }
                    Log.d(TAG, "Interface claimed")

                    // The first bulk endpoint pointing from host to device is taken as the
                    // printer's data pipe.
                    val endpoint = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
                        .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
                    if (endpoint == null) {
                        Log.e(TAG, "No USB endpoint found")
                        throw Exception("No USB endpoint found")
                    }
                    Log.d(TAG, "Endpoint found: ${endpoint.address}, max packet: ${endpoint.maxPacketSize}")

                    // Send data in chunks if necessary
                    val maxPacketSize = endpoint.maxPacketSize
                    // Holds what bulkTransfer reports as sent, which can differ from data.size.
                    var totalSent = 0
                    
                    // With 150 bytes and a 64-byte max packet, offsets are 0, 64 and 128, and
                    // chunk sizes are 64, 64 and 22. Empty data skips the loop and reports 0 bytes
                    // sent.
                    for (i in data.indices step maxPacketSize) {
                        val chunkSize = minOf(maxPacketSize, data.size - i)
                        val chunk = data.copyOfRange(i, i + chunkSize)
                        
                        // Each chunk has a 5000 ms timeout; a negative return marks failure or
                        // timeout.
                        val sent = connection.bulkTransfer(endpoint, chunk, chunk.size, 5000)
                        // Any failed chunk aborts the whole job, so earlier chunks may already
                        // have printed.
                        if (sent < 0) {
                            Log.e(TAG, "Bulk transfer failed at offset $i")
                            throw Exception("Bulk transfer failed")
                        }
                        // Adds the count actually transferred, so a short write shows up in
                        // bytes_sent.
                        totalSent += sent
                        Log.d(TAG, "Sent chunk: $sent bytes (total: $totalSent)")
                    }

                    Log.d(TAG, "✓ Successfully sent $totalSent bytes to printer")
                    // Releases the interface only after every chunk has been sent successfully.
                    connection.releaseInterface(usbInterface)

                    // The reply is a map instead of a bare count so Dart can read both "success"
                    // and "bytes_sent".
                    withContext(Dispatchers.Main) {
                        result.success(
                            mapOf(
                                "success" to true,
                                "bytes_sent" to totalSent
                            )
                        )
                    }
                } finally {
                    connection.close()
                    Log.d(TAG, "USB connection closed")
                }

            } catch (e: Exception) {
                Log.e(TAG, "USB print error", e)
                // Covers the claim, endpoint and transfer failures thrown above as well as any
                // unexpected exception.
                withContext(Dispatchers.Main) {
                    result.error("PRINT_ERROR", e.message, null)
                }
            }
        }
    }

    /**
     * Scans the current device list on each call, so results reflect what is attached right now;
     * returns null if usbManager is unset or no device has that id.
     */
    private fun findDeviceById(deviceId: Int): UsbDevice? {
        return usbManager?.deviceList?.values?.find { it.deviceId == deviceId }
    }
}
