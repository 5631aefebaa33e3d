package com.fenravio.andriod.bibipen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.dalrilor.bpen.service.BluetoothLEService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the smart pen, a device that is not rebuilt here. Over Robolectric's Bluetooth
 * shadows it advertises its name and address to the running LE scans, accepts or refuses the link
 * a moment after it is asked for, offers the GATT service of BluetoothLEService's link layout,
 * records each packet written to it, sends any packet it is given, and can hang up.
 */
public class StandInPen {
    public final BluetoothDevice device;
    /** Each packet written to the pen, oldest first. */
    public final List<byte[]> commands = new ArrayList<>();
    public boolean refuseLink;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public StandInPen(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::link);
    }

    public void advertise(int rssi) {
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0L));
        }
    }

    public void send(byte... packet) {
        notify.setValue(packet);
        app.onCharacteristicChanged(gatt, notify, packet);
    }

    public void hangUp() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void link(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        notify = new BluetoothGattCharacteristic(BluetoothLEService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLEService.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(BluetoothLEService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLEService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        shadowOf(newGatt).setGattCallback(new Recorder());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (refuseLink) {
                app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadowOf(newGatt).notifyConnection(device.getAddress());
            }
        });
    }

    /** Hands every GATT event on to the app and keeps what it writes to the pen. */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            commands.add(characteristic.getValue());
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
