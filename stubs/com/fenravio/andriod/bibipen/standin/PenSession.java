package com.fenravio.andriod.bibipen.standin;

import android.bluetooth.BluetoothAdapter;

import com.dalrilor.bpen.service.BluetoothLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The start (README): runs BibipenPlugin in the real Cordova classes with the stand-in pen, plays a
 * short page session and prints every answer and every window.BlueDelegate call that the page
 * receives. Its name keeps `mvn test` from running it among the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PenSession {
    private CordovaHost host;
    private int shown;

    @Test
    public void play() throws Exception {
        host = new CordovaHost();
        StandInPen pen = new StandInPen("BP-Demo", "C0:FF:EE:00:00:01");
        BluetoothAdapter.getDefaultAdapter().enable();

        page("startScanDevices", "[]");
        System.out.println("pen: advertises BP-Demo C0:FF:EE:00:00:01");
        pen.advertise(-48);
        show();
        page("stopScanDevices", "[]");
        page("connectDevice", "[\"C0:FF:EE:00:00:01\"]");
        fromPen(pen, "firmware BP-0512", bytes(BluetoothLEService.FIRMWARE, "BP-0512".getBytes(StandardCharsets.UTF_8)));
        fromPen(pen, "battery 87%", bytes(BluetoothLEService.BATTERY, 87));
        fromPen(pen, "points (300,200) (301,205)", bytes(BluetoothLEService.REAL_TIME, 1, 44, 0, 200, 1, 45, 0, 205));
        page("setDeviceSleepTime", "[\"30\"]");
        page("notifyFlashLight", "[]");
        page("disconnectDevice", "[]");
        System.out.println("commands the pen received: " + pen.commands.size());
        for (byte[] command : pen.commands) {
            System.out.println("  " + Arrays.toString(command));
        }
    }

    private void page(String action, String args) throws Exception {
        System.out.println("page: cordova.exec BibipenPlugin." + action + " " + args);
        System.out.println("  answer: " + host.exec("BibipenPlugin", action, args));
        show();
    }

    private void fromPen(StandInPen pen, String what, byte[] packet) {
        System.out.println("pen: sends " + what);
        pen.send(packet);
        show();
    }

    private void show() {
        while (shown < host.pageCalls.size()) {
            System.out.println("  page receives window.BlueDelegate." + host.pageCalls.get(shown++));
        }
    }

    private static byte[] bytes(int type, int... payload) {
        byte[] packet = new byte[payload.length + 1];
        packet[0] = (byte) type;
        for (int i = 0; i < payload.length; i++) {
            packet[i + 1] = (byte) payload[i];
        }
        return packet;
    }

    private static byte[] bytes(int type, byte[] payload) {
        byte[] packet = new byte[payload.length + 1];
        packet[0] = (byte) type;
        System.arraycopy(payload, 0, packet, 1, payload.length);
        return packet;
    }
}
