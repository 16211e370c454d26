// Stand-in for the iPhone relay, a device that is not rebuilt: it advertises Proto.SERVICE to
// the app's scan, accepts the app's connection, serves Proto.DATA with its CCCD and notifies
// packets, through Robolectric's Bluetooth shadows and GattLink's own client callbacks.
package com.zaldetia.fithud.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.zaldetia.fithud.Proto
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

class IphoneRelay(address: String = "1F:0E:00:00:00:02") {
    val device = ShadowBluetoothDevice.newInstance(address)
    private val data = BluetoothGattCharacteristic(Proto.DATA,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(Proto.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** Advertises Proto.SERVICE: each of the app's scans whose filters match gets the result. */
    fun advertise() {
        // Advertising data: flags, then the complete list of 128-bit service UUIDs (little-endian).
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(Proto.SERVICE.leastSignificantBits).putLong(Proto.SERVICE.mostSignificantBits).array()
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid)
        val result = ScanResult(device, record, -50, System.nanoTime())
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        scanner.activeScans.filter { s -> s.scanFilters().isNullOrEmpty() || s.scanFilters().any { it.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

    /** Accepts the app's connection and offers Proto.SERVICE for its discovery. */
    fun accept() {
        val svc = BluetoothGattService(Proto.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        svc.addCharacteristic(data)
        shadowOf(gatt).addDiscoverableService(svc)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }

    fun notify(packet: ByteArray) = shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, data, packet)
}
