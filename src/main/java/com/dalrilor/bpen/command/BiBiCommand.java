package com.dalrilor.bpen.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.dalrilor.bpen.service.BluetoothLEService;

/**
 * The pen commands that the app gives. Each reaches the running BluetoothLEService, and only while
 * the phone's Bluetooth is on; otherwise it does nothing and the boolean ones answer false.
 */
public class BiBiCommand {

    public static boolean startScanWithQueue(Context context) {
        BluetoothLEService service = service(context);
        return service != null && service.startScan();
    }

    public static boolean stopscan(Context context) {
        BluetoothLEService service = service(context);
        return service != null && service.stopScan();
    }

    /** False for an address that is not valid; true only says that the link request went out. */
    public static boolean connect(Context context, String macAddress) {
        BluetoothLEService service = service(context);
        return service != null && BluetoothAdapter.checkBluetoothAddress(macAddress) && service.connect(macAddress);
    }

    public static void disconnect(Context context) {
        BluetoothLEService service = service(context);
        if (service != null) {
            service.disconnect();
        }
    }

    public static void setsleeptime(Context context, int min) {
        write(context, BluetoothLEService.SLEEP_TIME, (byte) (min >> 8), (byte) min);
    }

    /** mode 0 is real-time, 1 non-real-time. */
    public static void switchSynchronizationMode(Context context, int mode) {
        write(context, BluetoothLEService.SYNC_MODE, (byte) mode);
    }

    public static void notifyFlashLight(Context context) {
        write(context, BluetoothLEService.FLASH_LIGHT);
    }

    private static void write(Context context, byte... packet) {
        BluetoothLEService service = service(context);
        if (service != null) {
            service.write(packet);
        }
    }

    private static BluetoothLEService service(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled() ? BluetoothLEService.getRunning() : null;
    }
}
