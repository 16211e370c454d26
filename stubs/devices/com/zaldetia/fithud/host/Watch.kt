// Stand-in for the sports watch, a device that is not rebuilt: it connects to the app's GATT
// server and writes packets to Proto.DATA, through Robolectric's Bluetooth shadows and the
// server's own callbacks (connection state, characteristic write).
package com.zaldetia.fithud.host

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothProfile
import com.zaldetia.fithud.GattLink
import com.zaldetia.fithud.Proto
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class Watch(private val link: () -> GattLink, address: String = "C0:FF:EE:00:00:01") {
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)
    private var request = 0

    // The phone's server: the one that the GattLink opened.
    private val server: BluetoothGattServer
        get() = GattLink::class.java.getDeclaredField("server").apply { isAccessible = true }.get(link()) as BluetoothGattServer

    fun connect() = shadowOf(server).gattServerCallback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED)

    fun disconnect() = shadowOf(server).gattServerCallback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_DISCONNECTED)

    /** Writes [packet] to Proto.DATA, asking for a response as the watch does. */
    fun write(packet: ByteArray) {
        val ch = server.getService(Proto.SERVICE).getCharacteristic(Proto.DATA)
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, ++request, ch, false, true, 0, packet)
    }
}
