/*
 * Runs two Bluetooth LE roles at once. As a GATT server it advertises Proto.SERVICE with a
 * two-byte code and forwards each value written to it, tagged "WATCH". As a central it scans for
 * the same service, connects to the first device found, turns on notifications and forwards them,
 * tagged "IPHONE". start() brings these up in the order server, advertising, scan. Bluetooth
 * callbacks pass packets and most status text to the main thread through the shared Handler, which
 * also schedules the reconnect retries. The advertising and scanning flags and clientGatt stop
 * each part from being started twice.
 */
package com.zaldetia.fithud

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

/**
 * Lien BLE 2 sens :
 *  - PHONE = périphérique GATT (serveur) → la montre s'y connecte et y écrit (WATCH)
 *  - PHONE = central (scan du service Proto.SERVICE) → réception des notifications de l'iPhone (IPHONE)
 */
class GattLink(
    private val ctx: Context,
    private val code: Int,
    private val onPacket: (payload: ByteArray, from: String) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    private val tag = "FitHUD.BLE"
    private val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter: BluetoothAdapter? = mgr.adapter
    /**
     * Delivers callback results on the main thread and schedules every retry, so one
     * removeCallbacksAndMessages call in stop() cancels all of them.
     */
    private val main = Handler(Looper.getMainLooper())

    private var server: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null
    private var clientGatt: BluetoothGatt? = null

    /**
     * Only advCb sets this, so it becomes true when the stack confirms the start, not when
     * startAdvertising is called.
     */
    var advertising = false
        private set
    private var scanning = false
    /**
     * Follows the latest server connection event from any device, so one device disconnecting sets
     * it false even if another is still connected.
     */
    var centralConnected = false
        private set

    /**
     * Each helper returns early when its own part is already running.
     */
    fun start() {
        val a = adapter
        if (a == null) {
            onStatus(ctx.getString(R.string.st_no_bt)); return
        }
        // Calls start again every 3 s until the adapter is enabled or stop() drops the pending
        // call.
        if (!a.isEnabled) { onStatus(ctx.getString(R.string.st_bt_off)); main.postDelayed({ start() }, 3000); return }
        startServer(a)
        startAdvertising(a)
        startScan(a)
    }

    fun stop() {
        try { advertiser?.stopAdvertising(advCb) } catch (_: Exception) {}
        try { scanner?.stopScan(scanCb) } catch (_: Exception) {}
        try { clientGatt?.close() } catch (_: Exception) {}
        try { server?.close() } catch (_: Exception) {}
        // Pending retries are dropped so none reopens what was just closed. centralConnected is
        // left as it was.
        main.removeCallbacksAndMessages(null)
        advertising = false; scanning = false; clientGatt = null; server = null
    }

    // ---------- Serveur (montre ↔ téléphone) ----------
    private fun startServer(a: BluetoothAdapter) {
        if (server != null) return
        server = mgr.openGattServer(ctx, serverCb)
        // Without a server no service is added, but start() still goes on to advertising and
        // scanning.
        if (server == null) { onStatus(ctx.getString(R.string.st_gatt)); return }
        val svc = BluetoothGattService(Proto.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val ch = BluetoothGattCharacteristic(
            Proto.DATA,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        // The CCCD lets a client subscribe. Writes to it are answered in onDescriptorWriteRequest
        // but are not stored.
        ch.addDescriptor(BluetoothGattDescriptor(Proto.CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        svc.addCharacteristic(ch)
        server?.addService(svc)
    }

    private fun startAdvertising(a: BluetoothAdapter) {
        if (advertising) return
        advertiser = a.bluetoothLeAdvertiser
        // Needs peripheral-mode support. Without it the phone can still act as central.
        if (advertiser == null || !a.isMultipleAdvertisementSupported) {
            onStatus(ctx.getString(R.string.st_no_periph)); return
        }
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true).setTimeout(0).build()
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(Proto.SERVICE))
            .setIncludeDeviceName(false)
            .addManufacturerData(0xFFFF, byteArrayOf(((code shr 8) and 0xFF).toByte(), (code and 0xFF).toByte()))
            .build()
        val resp = AdvertiseData.Builder().setIncludeDeviceName(false).build()
        advertiser?.startAdvertising(settings, data, resp, advCb)
    }

    private val serverCb = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(d: BluetoothDevice, status: Int, newState: Int) {
            centralConnected = newState == BluetoothProfile.STATE_CONNECTED
            Log.i(tag, "central ${d.address} state=$newState")
            main.post { onStatus(ctx.getString(if (centralConnected) R.string.st_watch_connected else R.string.st_waiting_watch)) }
            // This retry has no effect while advertising is still true, because only
            // onStartFailure and stop() clear that flag.
            if (!centralConnected) main.postDelayed({ adapter?.let { startAdvertising(it) } }, 500)
        }
        override fun onCharacteristicWriteRequest(d: BluetoothDevice, requestId: Int,
                                                  c: BluetoothGattCharacteristic, prep: Boolean,
                                                  resp: Boolean, off: Int, value: ByteArray?) {
            // The reply echoes the received offset and value. Prepared-write fragments are not
            // joined: each one is posted as a separate packet.
            if (resp) server?.sendResponse(d, requestId, BluetoothGatt.GATT_SUCCESS, off, value)
            value?.let { main.post { onPacket(it, "WATCH") } }
        }
        override fun onDescriptorWriteRequest(d: BluetoothDevice, requestId: Int,
                                              desc: BluetoothGattDescriptor, prep: Boolean,
                                              resp: Boolean, off: Int, value: ByteArray?) {
            if (resp) server?.sendResponse(d, requestId, BluetoothGatt.GATT_SUCCESS, off, value)
        }
        override fun onMtuChanged(d: BluetoothDevice, mtu: Int) { Log.i(tag, "mtu=$mtu") }
    }

    private val advCb = object : AdvertiseCallback() {
        override fun onStartSuccess(s: AdvertiseSettings) {
            advertising = true
            main.post { onStatus(ctx.getString(R.string.st_waiting_watch)) }
        }
        override fun onStartFailure(errorCode: Int) {
            advertising = false
            Log.w(tag, "adv fail $errorCode")
            main.post { onStatus(ctx.getString(R.string.st_adv_fail, errorCode)) }
        }
    }

    // ---------- Central (iPhone ↔ téléphone) ----------
    private fun startScan(a: BluetoothAdapter) {
        // There is no scanning while a client link exists. The disconnect path restarts scanning.
        if (scanning || clientGatt != null) return
        // If there is no scanner, it returns with no status message.
        scanner = a.bluetoothLeScanner ?: return
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(Proto.SERVICE)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        // scanning is set only if startScan did not throw.
        try { scanner?.startScan(filters, settings, scanCb); scanning = true }
        catch (e: Exception) { Log.w(tag, "scan: $e") }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The first match wins. Results that arrive before stopScan takes effect are ignored
            // once clientGatt is set.
            if (clientGatt != null) return
            try { scanner?.stopScan(this) } catch (_: Exception) {}
            scanning = false
            Log.i(tag, "iPhone relay ${result.device.address}")
            // autoConnect false makes a direct connection attempt to this device.
            clientGatt = result.device.connectGatt(ctx, false, clientCb, BluetoothDevice.TRANSPORT_LE)
        }
    }

    private val clientCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Asks for an MTU of 185, then waits 300 ms before discovery so the MTU exchange can
            // start first.
            if (newState == BluetoothProfile.STATE_CONNECTED) { g.requestMtu(185); main.postDelayed({ g.discoverServices() }, 300) }
            else { g.close(); clientGatt = null; main.post { onStatus(ctx.getString(R.string.st_waiting_watch)) }
                main.postDelayed({ adapter?.let { startScan(it) } }, 1500) }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // If the service or characteristic is missing, it returns and leaves the link open
            // with no status update.
            val ch = g.getService(Proto.SERVICE)?.getCharacteristic(Proto.DATA) ?: return
            g.setCharacteristicNotification(ch, true)
            // setCharacteristicNotification only turns on local delivery. The peer sends
            // notifications only after this CCCD write reaches it.
            ch.getDescriptor(Proto.CCCD)?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                g.writeDescriptor(it)
            }
            // This is posted as soon as the descriptor write is queued, without waiting for it to
            // finish.
            main.post { onStatus(ctx.getString(R.string.st_iphone_connected)) }
        }
        // Older platforms call this overload, which reads the value from the characteristic and
        // skips it if null.
        @Deprecated("API<33") override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val v = c.value ?: return
            main.post { onPacket(v, "IPHONE") }
        }
        // From API 33 the stack calls this overload and passes the value directly.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            main.post { onPacket(value, "IPHONE") }
        }
    }
}
