package com.dalrilor.bpen.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.IBinder;

import com.dalrilor.bpen.binder.BiBiBinder;
import com.dalrilor.bpen.delegate.BlueDelegate;
import com.dalrilor.bpen.model.Pen;
import com.dalrilor.bpen.model.PointData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Talks to the pen over Bluetooth LE and reports everything to the BlueDelegate.
 *
 * <pre>
 * Link layout: one GATT service SERVICE_UUID holding
 *   NOTIFY_UUID  pen to phone, notifications switched on through its CCC_UUID descriptor
 *   WRITE_UUID   phone to pen
 * Every packet is one type byte, then its payload; numbers are big-endian, u8/u16 unsigned,
 * f32 IEEE 754, text UTF-8 up to the packet's end, points (x u16, y u16) repeated to the end.
 *
 * Phone to pen:
 *   0x01 SYNC_MODE      mode u8 (0 real-time, 1 non-real-time)
 *   0x02 SLEEP_TIME     minutes u16
 *   0x03 FLASH_LIGHT    -
 * Pen to phone:
 *   0x81 BATTERY        percent u8
 *   0x82 REAL_TIME      points
 *   0x83 BATCH          points
 *   0x84 WRITING_BATCH  points
 *   0x85 OFFLINE_BATCH  packages still to come u16, points
 *   0x86 FIRMWARE       version text
 *   0x87 UNSYNCED       percentage f32
 *   0x88 SYNC_MODE      mode u8
 *   0x89 CONTINUE_USE   1 ok, anything else fail, u8
 *   0x8A MODEL          model text
 *   0x8B SYNC_COMPLETE  -
 *   0x8C BOUND_MOBILE   mobile text
 *   0x8D ACCELEROMETER  x f32, y f32, z f32, direction u16
 *   0x8E CAMERA_COVERED -
 *   0x8F CHARGE_STATE   0 not charging, 1 charging, 2 full, u8
 * </pre>
 */
public class BluetoothLEService extends Service {
    public static final UUID SERVICE_UUID = UUID.fromString("b1b10000-5a4e-4d8a-9c3e-2f7d0a1b0c00");
    public static final UUID NOTIFY_UUID = UUID.fromString("b1b10001-5a4e-4d8a-9c3e-2f7d0a1b0c00");
    public static final UUID WRITE_UUID = UUID.fromString("b1b10002-5a4e-4d8a-9c3e-2f7d0a1b0c00");
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte SYNC_MODE = 0x01;
    public static final byte SLEEP_TIME = 0x02;
    public static final byte FLASH_LIGHT = 0x03;

    public static final int BATTERY = 0x81;
    public static final int REAL_TIME = 0x82;
    public static final int BATCH = 0x83;
    public static final int WRITING_BATCH = 0x84;
    public static final int OFFLINE_BATCH = 0x85;
    public static final int FIRMWARE = 0x86;
    public static final int UNSYNCED = 0x87;
    public static final int PEN_SYNC_MODE = 0x88;
    public static final int CONTINUE_USE = 0x89;
    public static final int MODEL = 0x8A;
    public static final int SYNC_COMPLETE = 0x8B;
    public static final int BOUND_MOBILE = 0x8C;
    public static final int ACCELEROMETER = 0x8D;
    public static final int CAMERA_COVERED = 0x8E;
    public static final int CHARGE_STATE = 0x8F;

    private static BluetoothLEService running;

    private BlueDelegate blueDelegate;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /** The pen whose notifications are on; null while no link is up. */
    private Pen connectedPen;

    /** The service that BiBiCommand reaches, or null when none runs. */
    public static BluetoothLEService getRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BiBiBinder(this);
    }

    public void setblueDelegate(BlueDelegate blueDelegate) {
        this.blueDelegate = blueDelegate;
    }

    public boolean startScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        scanner.startScan(scanCallback);
        return true;
    }

    public boolean stopScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        scanner.stopScan(scanCallback);
        return true;
    }

    /** True when the link request went out; the outcome comes through the delegate. */
    public boolean connect(String macAddress) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        return device.connectGatt(this, false, gattCallback) != null;
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Writes one packet to the pen; nothing happens while no link is up. */
    public void write(byte... packet) {
        if (gatt != null && writeCharacteristic != null) {
            writeCharacteristic.setValue(packet);
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            blueDelegate.didDiscoverWithPen(new Pen(device.getName(), device.getAddress()), result.getRssi());
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                Pen pen = connectedPen;
                connectedPen = null;
                gatt = null;
                writeCharacteristic = null;
                if (pen != null) {
                    blueDelegate.didDisconnect(pen, status, newState);
                } else {
                    blueDelegate.didConnectFail(g, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (service == null) {
                g.disconnect();
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(ccc);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            connectedPen = new Pen(g.getDevice().getName(), g.getDevice().getAddress());
            blueDelegate.didConnect(connectedPen, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onPacket(ByteBuffer.wrap(characteristic.getValue()));
        }
    };

    private void onPacket(ByteBuffer packet) {
        switch (packet.get() & 0xFF) {
            case BATTERY:
                blueDelegate.notifyBattery(packet.get() & 0xFF);
                break;
            case REAL_TIME:
                blueDelegate.notifyRealTimePointData(points(packet));
                break;
            case BATCH:
                blueDelegate.notifyBatchPointData(points(packet));
                break;
            case WRITING_BATCH:
                blueDelegate.notifyWrittingBatchPointData(points(packet));
                break;
            case OFFLINE_BATCH:
                int remainpackage = packet.getShort() & 0xFFFF;
                blueDelegate.notifyOfflineBatchPointData(points(packet), remainpackage);
                break;
            case FIRMWARE:
                blueDelegate.notifyFirmwareWithNewVersion(text(packet));
                break;
            case UNSYNCED:
                blueDelegate.unsynchronizedDataWithPercentage(packet.getFloat());
                break;
            case PEN_SYNC_MODE:
                blueDelegate.notifyDataSynchronizationMode(packet.get() & 0xFF);
                break;
            case CONTINUE_USE:
                if (packet.get() == 1) {
                    blueDelegate.notifyContinueToUseSuccess();
                } else {
                    blueDelegate.notifyContinueToUseFail();
                }
                break;
            case MODEL:
                blueDelegate.notifyModel(text(packet));
                break;
            case SYNC_COMPLETE:
                blueDelegate.notifySyncComplete();
                break;
            case BOUND_MOBILE:
                blueDelegate.notifyBoundMobile(text(packet));
                break;
            case ACCELEROMETER:
                blueDelegate.accelerometerDataSendFromPenOnXYZ(packet.getFloat(), packet.getFloat(), packet.getFloat(),
                        packet.getShort() & 0xFFFF);
                break;
            case CAMERA_COVERED:
                blueDelegate.notifyCameraState();
                break;
            case CHARGE_STATE:
                blueDelegate.notifyChargeState(packet.get() & 0xFF);
                break;
        }
    }

    private static List<PointData> points(ByteBuffer packet) {
        List<PointData> points = new ArrayList<>();
        while (packet.remaining() >= 4) {
            points.add(new PointData(packet.getShort() & 0xFFFF, packet.getShort() & 0xFFFF));
        }
        return points;
    }

    private static String text(ByteBuffer packet) {
        return new String(packet.array(), packet.position(), packet.remaining(), StandardCharsets.UTF_8);
    }
}
