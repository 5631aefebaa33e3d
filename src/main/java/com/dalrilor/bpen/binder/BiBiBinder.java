/*
 * Hands a bound client the BluetoothLEService instance that created it, so the client calls it
 * directly.
 */
package com.dalrilor.bpen.binder;

import android.os.Binder;

import com.dalrilor.bpen.service.BluetoothLEService;

public class BiBiBinder extends Binder {
    private final BluetoothLEService service;

    public BiBiBinder(BluetoothLEService service) {
        this.service = service;
    }

    public BluetoothLEService getService() {
        return service;
    }
}
