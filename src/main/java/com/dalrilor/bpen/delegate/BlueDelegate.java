/*
 * Callbacks that BluetoothLEService makes on the one delegate it holds: one per scan result, one
 * per link change, and one per decoded pen packet type.
 */
package com.dalrilor.bpen.delegate;

import android.bluetooth.BluetoothGatt;

import com.dalrilor.bpen.model.Pen;
import com.dalrilor.bpen.model.PointData;

import java.util.List;

/**
 * What BluetoothLEService reports: the scan, the link, and every packet that the pen sends.
 */
public interface BlueDelegate {
    void didDiscoverWithPen(Pen penDevice, int rssi);

    /**
     * Gets the raw GATT handle instead of a Pen, because the service calls this when the link
     * drops before notifications were switched on and so before any pen was recorded.
     */
    void didConnectFail(BluetoothGatt gatt, int status, int newStatus);

    void didConnect(Pen penDevice, int status, int newStatus);

    void didDisconnect(Pen penDevice, int status, int newStatus);

    void notifyBattery(int battery);

    void notifyRealTimePointData(List<PointData> pointDatalist);

    void notifyBatchPointData(List<PointData> pointDatalist);

    void notifyWrittingBatchPointData(List<PointData> pointDatalist);

    /**
     * remainpackage is the unsigned 16-bit count of packages still to come, read before the
     * points.
     */
    void notifyOfflineBatchPointData(List<PointData> pointDatalist, int remainpackage);

    void notifyFirmwareWithNewVersion(String version);

    void unsynchronizedDataWithPercentage(float percentage);

    void notifyDataSynchronizationMode(int mode);

    void notifyContinueToUseSuccess();

    void notifyContinueToUseFail();

    void notifyModel(String model);

    void notifySyncComplete();

    void notifyBoundMobile(String mobile);

    /**
     * direction is unsigned 16-bit, so it lies in 0 to 65535.
     */
    void accelerometerDataSendFromPenOnXYZ(float angleX, float angleY, float angleZ, int direction);

    void notifyCameraState();

    void notifyChargeState(int chargestatus);
}
