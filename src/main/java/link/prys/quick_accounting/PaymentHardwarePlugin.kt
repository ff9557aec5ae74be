/*
 * Bridges a Flutter method channel to card-payment hardware on Android: each call name from Dart
 * goes to a handler that checks its arguments, runs blocking work in an IO coroutine scope and
 * replies on the main thread. Bluetooth and TCP connections live in shared fields, a socket plus
 * its two streams per transport. Connect handlers replace these fields, and disconnect handlers
 * close and clear them. USB discovery filters attached devices by keyword, while USB and serial
 * connects, payments and connection tests return fixed or randomly generated results after a wait.
 * Engine attach must run before any call, and engine detach cancels pending work and closes every
 * connection.
 */
package link.prys.quick_accounting

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements the channel handler and both plugin lifecycles, so one instance holds the connections
 * for the whole engine; the activity is tracked separately because only permission requests need
 * it.
 */
class PaymentHardwarePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    companion object {
        private const val CHANNEL_NAME = "payment_hardware"
        /**
         * Passed with the permission request so the activity's result callback can tell this
         * request apart; the outcome is never sent back over the channel.
         */
        private const val PERMISSION_REQUEST_CODE = 1001
        
        // Sunmi specific constants
        private const val SUNMI_PACKAGE = "com.sunmi.paylib"
        private const val SUNMI_SERVICE = "com.sunmi.paylib.SunmiPayKernel"
        
        // Bluetooth SPP UUID for serial communication
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Both lateinit fields are set in engine attach; a handler that ran before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Null when no activity is attached, or when the host activity is not that class because of
     * the safe cast; permission requests then reply NO_ACTIVITY.
     */
    private var activity: CustomMainActivity? = null
    /**
     * The IO dispatcher suits blocking socket calls, and the SupervisorJob keeps one failed
     * coroutine from cancelling the others; the whole scope is cancelled on engine detach.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Bluetooth components
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * The socket and its two streams are set together after a successful connect and cleared
     * together by the disconnect handlers.
     */
    private var connectedBluetoothSocket: BluetoothSocket? = null
    private var bluetoothOutputStream: OutputStream? = null
    private var bluetoothInputStream: InputStream? = null
    
    // USB components
    private var usbManager: UsbManager? = null
    
    // Network components
    private var networkSocket: Socket? = null
    /**
     * The streams come from the socket after it connects; closing a java.net.Socket also closes
     * its streams.
     */
    private var networkOutputStream: OutputStream? = null
    private var networkInputStream: InputStream? = null

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which later shows up as
     * DEVICE_NOT_FOUND when a Bluetooth connect is attempted.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        
        // Initialize managers
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    /**
     * The handler is removed first so no new calls arrive, then pending coroutines are cancelled
     * before the open connections are closed.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        scope.cancel()
        disconnect()
    }

    /**
     * The safe cast leaves the field null if the host activity is of another class.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as? CustomMainActivity
    }

    /**
     * Cleared so the plugin holds no detached activity; permission requests reply NO_ACTIVITY
     * until the next attach.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * A configuration change brings a new activity instance, so the reference is taken again from
     * the new binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as? CustomMainActivity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * Dispatches on the method name sent from Dart; each handler owns its Result and replies once,
     * and unknown names reply notImplemented, which Dart sees as a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "discoverUSBDevices" -> discoverUSBDevices(result)
            "connectBluetooth" -> connectBluetooth(call, result)
            "connectNetwork" -> connectNetwork(call, result)
            "connectUSB" -> connectUSB(call, result)
            "connectSerial" -> connectSerial(call, result)
            "disconnectBluetooth" -> disconnectBluetooth(result)
            "disconnectNetwork" -> disconnectNetwork(result)
            "disconnectUSB" -> disconnectUSB(result)
            "disconnectSerial" -> disconnectSerial(result)
            "processPayment" -> processPayment(call, result)
            "testConnection" -> testConnection(call, result)
            "checkPermissions" -> checkPermissions(result)
            "requestPermissions" -> requestPermissions(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Runs on the calling thread because reading the device list needs no IO; when no devices are
     * attached or none match, the reply is an empty list.
     */
    private fun discoverUSBDevices(result: Result) {
        try {
            val devices = mutableListOf<Map<String, Any>>()
            
            // Discover USB devices
            usbManager?.deviceList?.values?.forEach { device ->
                if (isPaymentDevice(device)) {
                    // Each entry holds only channel-encodable values; device_path is built from
                    // the numeric id, so id 1003 gives /dev/usb/device1003, and device_id is sent
                    // as a string, the type the USB connect handler reads.
                    devices.add(mapOf(
                        "device_id" to device.deviceId.toString(),
                        "device_name" to (device.productName ?: "USB Payment Device"),
                        "vendor_id" to device.vendorId,
                        "product_id" to device.productId,
                        "device_path" to "/dev/usb/device${device.deviceId}",
                        "manufacturer" to (device.manufacturerName ?: "Unknown"),
                        // From API 29 reading the serial without access throws SecurityException.
                        "serial" to ((try { device.serialNumber } catch (e: SecurityException) { null }) ?: "")
                    ))
                }
            }
            
            result.success(devices)
        } catch (e: Exception) {
            // Any exception during enumeration becomes a USB_DISCOVERY_ERROR reply instead of
            // escaping into the channel.
            result.error("USB_DISCOVERY_ERROR", e.message, null)
        }
    }

    /**
     * Matches by substring after lowercasing, on either the product or the manufacturer name; a
     * product named "Mobile POS Terminal" matches through both "pos" and "terminal". Vendor and
     * product ids are not checked.
     */
    private fun isPaymentDevice(device: UsbDevice): Boolean {
        // Match known payment vendors and keywords against product and manufacturer names
        val knownPaymentVendors = listOf(
            "sunmi", "ingenico", "verifone", "pax", "newland", "castles", "terminal", "pos", "payment"
        )
        
        // Null names become empty strings, so a device reporting neither name matches no keyword
        // and is never listed.
        val deviceName = device.productName?.lowercase() ?: ""
        val manufacturerName = device.manufacturerName?.lowercase() ?: ""
        
        return knownPaymentVendors.any { vendor ->
            deviceName.contains(vendor) || manufacturerName.contains(vendor)
        }
    }

    /**
     * Permission and address checks run before the coroutine, so those errors reply at once; the
     * socket work runs in the scope because connect blocks until the link is up or fails.
     */
    private fun connectBluetooth(call: MethodCall, result: Result) {
        if (!hasBluetoothPermissions()) {
            result.error("PERMISSION_ERROR", "Bluetooth permissions required", null)
            return
        }

        val deviceAddress = call.argument<String>("device_address")
        val deviceName = call.argument<String>("device_name")
        
        if (deviceAddress == null) {
            result.error("INVALID_ARGS", "Device address required", null)
            return
        }

        scope.launch {
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // the catch reports as BLUETOOTH_CONNECTION_ERROR; null here comes only from a
                // missing adapter.
                val bluetoothDevice = bluetoothAdapter?.getRemoteDevice(deviceAddress)
                if (bluetoothDevice == null) {
                    withContext(Dispatchers.Main) {
                        result.error("DEVICE_NOT_FOUND", "Bluetooth device not found", null)
                    }
                    return@launch
                }

                // Below API 31 the connect permission does not exist, so the version test
                // short-circuits and this branch always runs there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    // A previous or failed socket is closed before it is replaced.
                    connectedBluetoothSocket?.close()
                    // An RFCOMM socket to the serial port profile; if connect throws, the catch
                    // replies with the exception message and no success is sent.
                    connectedBluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                    connectedBluetoothSocket?.connect()
                    
                    // The streams are read only after connect has returned, so they always belong
                    // to a connected socket.
                    bluetoothOutputStream = connectedBluetoothSocket?.outputStream
                    bluetoothInputStream = connectedBluetoothSocket?.inputStream
                    
                    // Replies move to the main thread because Flutter results must be delivered on
                    // the platform thread.
                    withContext(Dispatchers.Main) {
                        result.success(true)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        result.error("PERMISSION_ERROR", "Bluetooth connect permission required", null)
                    }
                }
                
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    result.error("BLUETOOTH_CONNECTION_ERROR", e.message, null)
                }
            }
        }
    }

    /**
     * Expects host_port as one "host:port" string; "terminal:9100" gives host "terminal" and port
     * 9100.
     */
    private fun connectNetwork(call: MethodCall, result: Result) {
        val hostPort = call.argument<String>("host_port")
        if (hostPort == null) {
            result.error("INVALID_ARGS", "Host and port required", null)
            return
        }

        // Splitting on every colon means an IPv6 literal gives more than two parts and is rejected
        // with INVALID_ARGS.
        val parts = hostPort.split(":")
        if (parts.size != 2) {
            result.error("INVALID_ARGS", "Invalid host:port format", null)
            return
        }

        val host = parts[0]
        // toIntOrNull rejects text such as "abc" but not range: 70000 passes here, then the Socket
        // constructor throws IllegalArgumentException, reported as NETWORK_CONNECTION_ERROR.
        val port = parts[1].toIntOrNull()
        if (port == null) {
            result.error("INVALID_ARGS", "Invalid port number", null)
            return
        }

        scope.launch {
            try {
                // A previous socket is closed, with its streams, before it is replaced.
                networkSocket?.close()
                // This constructor resolves the host and connects in one blocking call, which is
                // why it runs on the IO scope.
                networkSocket = Socket(host, port)
                networkOutputStream = networkSocket?.getOutputStream()
                networkInputStream = networkSocket?.getInputStream()
                
                withContext(Dispatchers.Main) {
                    result.success(true)
                }
                
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    result.error("NETWORK_CONNECTION_ERROR", e.message, null)
                }
            }
        }
    }

    /**
     * Needs only a non-null device_id; the coroutine waits one second and replies true, and no
     * field is changed.
     */
    private fun connectUSB(call: MethodCall, result: Result) {
        val deviceId = call.argument<String>("device_id")
        if (deviceId == null) {
            result.error("INVALID_ARGS", "Device ID required", null)
            return
        }

        scope.launch {
            try {
                // Simulate USB connection
                delay(1000)
                
                withContext(Dispatchers.Main) {
                    result.success(true)
                }
                
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    result.error("USB_CONNECTION_ERROR", e.message, null)
                }
            }
        }
    }

    private fun connectSerial(call: MethodCall, result: Result) {
        // Always reports success without opening a connection
        result.success(true)
    }

    /**
     * Closes input, output, then socket; if a close throws, the later steps and the reset are
     * skipped and DISCONNECT_ERROR is sent with the fields still set. After a clean run the fields
     * are null, so a second call closes nothing and still replies true.
     */
    private fun disconnectBluetooth(result: Result) {
        try {
            bluetoothInputStream?.close()
            bluetoothOutputStream?.close()
            connectedBluetoothSocket?.close()
            
            bluetoothInputStream = null
            bluetoothOutputStream = null
            connectedBluetoothSocket = null
            
            result.success(true)
        } catch (e: Exception) {
            result.error("DISCONNECT_ERROR", e.message, null)
        }
    }

    /**
     * Same order and failure rules as the Bluetooth disconnect, applied to the TCP fields.
     */
    private fun disconnectNetwork(result: Result) {
        try {
            networkInputStream?.close()
            networkOutputStream?.close()
            networkSocket?.close()
            
            networkInputStream = null
            networkOutputStream = null
            networkSocket = null
            
            result.success(true)
        } catch (e: Exception) {
            result.error("DISCONNECT_ERROR", e.message, null)
        }
    }

    /**
     * Replies true without touching any state, as the serial variant below also does.
     */
    private fun disconnectUSB(result: Result) {
        result.success(true)
    }

    private fun disconnectSerial(result: Result) {
        result.success(true)
    }

    /**
     * Currency falls back to a default code when absent, but device id, device type and amount
     * must all be present or INVALID_ARGS is sent.
     */
    private fun processPayment(call: MethodCall, result: Result) {
        val deviceId = call.argument<String>("device_id")
        val deviceType = call.argument<String>("device_type")
        val amount = call.argument<Double>("amount")
        val currency = call.argument<String>("currency") ?: "ZAR"
        
        if (deviceId == null || deviceType == null || amount == null) {
            result.error("INVALID_ARGS", "Device ID, type, and amount required", null)
            return
        }

        scope.launch {
            try {
                // Matches the full type strings, prefix included; any other string, even a known
                // vendor name with a different prefix, goes to the generic branch, which echoes
                // the type back.
                val paymentResult = when (deviceType) {
                    "PaymentDeviceType.sunmi" -> processSunmiPayment(amount, currency)
                    "PaymentDeviceType.ingenico" -> processIngenicoPayment(amount, currency)
                    else -> processGenericPayment(amount, currency, deviceType)
                }
                
                withContext(Dispatchers.Main) {
                    result.success(paymentResult)
                }
                
            } catch (e: Exception) {
                // Any exception from a branch is reported as PAYMENT_PROCESSING_ERROR with its
                // message.
                withContext(Dispatchers.Main) {
                    result.error("PAYMENT_PROCESSING_ERROR", e.message, null)
                }
            }
        }
    }

    /**
     * After a fixed wait, returns success true with the amount and currency echoed, a random UUID
     * transaction id, a reference of a prefix plus epoch milliseconds, an authorization code of
     * "AUTH" and a six-digit number from 100000..999999 (for example AUTH482913) and a card scheme
     * picked at random.
     */
    private suspend fun processSunmiPayment(amount: Double, currency: String): Map<String, Any> {
        // Simulate Sunmi payment processing
        delay(2000) // Simulate processing time
        
        return mapOf(
            "success" to true,
            "transaction_id" to UUID.randomUUID().toString(),
            "amount" to amount,
            "currency" to currency,
            "reference" to "SUNMI_${System.currentTimeMillis()}",
            "authorization_code" to "AUTH${(100000..999999).random()}",
            "card_type" to listOf("VISA", "MASTERCARD", "MAESTRO").random(),
            "timestamp" to System.currentTimeMillis()
        )
    }

    /**
     * Same result shape as the previous branch, with a longer wait, its own reference prefix and a
     * choice of two card schemes.
     */
    private suspend fun processIngenicoPayment(amount: Double, currency: String): Map<String, Any> {
        // Simulate Ingenico payment processing
        delay(3000) // Simulate processing time
        
        return mapOf(
            "success" to true,
            "transaction_id" to UUID.randomUUID().toString(),
            "amount" to amount,
            "currency" to currency,
            "reference" to "INGENICO_${System.currentTimeMillis()}",
            "authorization_code" to "AUTH${(100000..999999).random()}",
            "card_type" to listOf("VISA", "MASTERCARD").random(),
            "timestamp" to System.currentTimeMillis()
        )
    }

    /**
     * Carries no authorization code or card type; instead it echoes the device type string it was
     * routed with.
     */
    private suspend fun processGenericPayment(amount: Double, currency: String, deviceType: String): Map<String, Any> {
        // Simulate generic payment processing
        delay(1500) // Simulate processing time
        
        return mapOf(
            "success" to true,
            "transaction_id" to UUID.randomUUID().toString(),
            "amount" to amount,
            "currency" to currency,
            "reference" to "GENERIC_${System.currentTimeMillis()}",
            "device_type" to deviceType,
            "timestamp" to System.currentTimeMillis()
        )
    }

    /**
     * Both arguments are optional and come back as null when missing. The reply always goes
     * through success, so a failure arrives as a map with success false and the message, not as a
     * channel error; response_time is the constant 150.
     */
    private fun testConnection(call: MethodCall, result: Result) {
        val deviceType = call.argument<String>("device_type")
        val connectionType = call.argument<String>("connection_type")
        
        scope.launch {
            try {
                // Simulate connection test
                delay(500)
                
                val testResult = mapOf(
                    "success" to true,
                    "response_time" to 150,
                    "connection_type" to connectionType,
                    "device_type" to deviceType,
                    "timestamp" to System.currentTimeMillis()
                )
                
                withContext(Dispatchers.Main) {
                    result.success(testResult)
                }
                
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    result.success(mapOf(
                        "success" to false,
                        "error" to e.message
                    ))
                }
            }
        }
    }

    /**
     * Keys depend on API level: from 31 up the map has bluetooth_scan and bluetooth_connect, below
     * it bluetooth and bluetooth_admin; location is always present, so callers must handle both
     * key sets.
     */
    private fun checkPermissions(result: Result) {
        val permissions = mutableMapOf<String, Boolean>()
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions["bluetooth_scan"] = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            permissions["bluetooth_connect"] = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            permissions["bluetooth"] = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
            permissions["bluetooth_admin"] = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
        }
        
        permissions["location"] = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        
        result.success(permissions)
    }

    /**
     * Replies true as soon as the system dialog is requested, not when the user answers; the grant
     * state has to be read afterwards through checkPermissions.
     */
    private fun requestPermissions(result: Result) {
        activity?.let { act ->
            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Fine location is requested on every level next to the Bluetooth set for the API
                // level, the same permissions checkPermissions reports on.
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            } else {
                arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
            
            ActivityCompat.requestPermissions(act, permissions, PERMISSION_REQUEST_CODE)
            result.success(true)
        } ?: result.error("NO_ACTIVITY", "Activity not available", null)
    }

    /**
     * Gate for a Bluetooth connect: from API 31 only BLUETOOTH_CONNECT counts, below it only
     * BLUETOOTH; scan and location grants are not required.
     */
    private fun hasBluetoothPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Called only from engine detach, so it replies to no one and swallows errors; Bluetooth
     * closes before network, and a throw from any close skips every close and reset after it.
     */
    private fun disconnect() {
        try {
            // Close Bluetooth connections
            bluetoothInputStream?.close()
            bluetoothOutputStream?.close()
            connectedBluetoothSocket?.close()
            
            // Close network connections
            networkInputStream?.close()
            networkOutputStream?.close()
            networkSocket?.close()
            
            // Reset variables
            bluetoothInputStream = null
            bluetoothOutputStream = null
            connectedBluetoothSocket = null
            networkInputStream = null
            networkOutputStream = null
            networkSocket = null
            
        } catch (e: Exception) {
            // Errors while closing are ignored
        }
    }
}
