/*
 * Drives each plugin action the way a page would, through CordovaHost.exec, and checks both the
 * answer exec returns and the calls that reach the page. StandInPen plays the pen: advertise() and
 * send() push scan results and packets in, refuseLink and hangUp() break the link, and commands
 * holds what the phone wrote, latest last. Answers are matched on a status (S01 on accepted
 * actions, F09 when refused, F07 for an unknown action) and a five-digit code. Page calls are read
 * back from host.pageCalls as name(json) strings. The adapter is enabled before each test, because
 * BiBiCommand reaches the service only while Bluetooth is on.
 */
package com.fenravio.andriod.bibipen;

import static com.dalrilor.bpen.service.BluetoothLEService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.webkit.WebView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fenravio.andriod.bibipen.standin.CordovaHost;
import com.fenravio.andriod.bibipen.standin.StandInPen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Each job of the plugin, from the page's cordova.exec through Cordova, the plugin and the SDK to the pen. */
@RunWith(RobolectricTestRunner.class)
public class BibipenPluginTest {
    /**
     * A valid colon-separated address, used both by connect() and by the address assertions.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";

    /**
     * Under Robolectric this is the shadowed adapter; enable() and disable() switch it at once
     * unless TurningAdapter is in force.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private CordovaHost host;
    private StandInPen pen;

    @Before
    public void start() throws Exception {
        host = new CordovaHost();
        pen = new StandInPen("BP-01", MAC);
        adapter.enable();
    }

    @Test
    public void scanStartsStopsAndNeedsBluetooth() throws Exception {
        assertAnswer("S01", "00000", exec("startScanDevices", "[]"));
        assertAnswer("S01", "00001", exec("stopScanDevices", "[]"));
        // Once Bluetooth is off, the same start action answers F09 10000.
        adapter.disable();
        assertAnswer("F09", "10000", exec("startScanDevices", "[]"));
    }

    @Test
    public void namedPensOfThisScanReachThePageOnceEach() throws Exception {
        exec("startScanDevices", "[]");
        StandInPen other = new StandInPen("BP-02", "C0:FF:EE:00:00:02");
        pen.advertise(-40);
        other.advertise(-60);
        // A second advertisement from BP-01 must not add it again, since pens are equal by
        // address.
        pen.advertise(-41);
        // A pen with no name is left out.
        new StandInPen(null, "C0:FF:EE:00:00:03").advertise(-70);
        // One page call per new named pen; the last one carries both pens in discovery order.
        assertEquals(2, host.pageCalls.size());
        JSONArray pens = lastPageCall("notifyDiscoverWithPen").getJSONArray("data");
        assertEquals(2, pens.size());
        assertEquals("BP-01", pens.getJSONObject(0).getString("name"));
        assertEquals(MAC, pens.getJSONObject(0).getString("address"));
        assertEquals("C0:FF:EE:00:00:02", pens.getJSONObject(1).getString("address"));

        // Starting a new scan clears the list, so the next report carries only BP-02.
        exec("startScanDevices", "[]");
        other.advertise(-60);
        assertEquals(1, lastPageCall("notifyDiscoverWithPen").getJSONArray("data").size());
    }

    @Test
    public void connectReportsThePenAndAsksForRealTimeMode() throws Exception {
        connect();
        JSONObject link = lastPageCall("notifyDeviceConnectSuccess").getJSONObject("data");
        assertEquals("BP-01", link.getString("name"));
        assertEquals(MAC, link.getString("address"));
        // 0 and 2 are GATT_SUCCESS and STATE_CONNECTED, the values the service passes to
        // didConnect.
        assertEquals(0, link.getIntValue("status"));
        assertEquals(2, link.getIntValue("newState"));
        // After the link comes up, the last command written to the pen is SYNC_MODE with mode 0,
        // real-time.
        assertArrayEquals(new byte[] {SYNC_MODE, 0}, lastCommand());
    }

    @Test
    public void refusedLinkAndBadAddressFail() throws Exception {
        pen.refuseLink = true;
        connect();
        JSONObject failure = lastPageCall("notifyDeviceConnectFail").getJSONObject("data");
        // The refused link's status reaches the page unchanged, with newState 0
        // (STATE_DISCONNECTED); the service calls didConnectFail because no pen had been recorded.
        assertEquals(133, failure.getIntValue("status"));
        assertEquals(0, failure.getIntValue("newState"));
        // An address that fails checkBluetoothAddress is answered at once with F09 10002.
        assertAnswer("F09", "10002", exec("connectDevice", "[\"not-a-mac\"]"));
    }

    @Test
    public void disconnectOrHangUpReachesThePageAndShutsTheFirmwareGate() throws Exception {
        connect();
        // BP-0600 clears the 512 gate while linked, so the refusal after disconnecting shows that
        // the disconnect closes the gate again.
        pen.send(text(FIRMWARE, "BP-0600"));
        assertAnswer("S01", "00003", exec("disconnectDevice", "[]"));
        assertEquals(MAC, lastPageCall("notifyDeviceDisconnectSuccess").getJSONObject("data").getString("address"));
        assertRefused(exec("setDeviceSleepTime", "[\"30\"]"));

        connect();
        // A drop from the pen's side must reach the page too, which makes two disconnect reports
        // in this test.
        pen.hangUp();
        assertEquals(2, host.pageCalls.stream().filter(c -> c.startsWith("notifyDeviceDisconnectSuccess(")).count());
    }

    @Test
    public void sleepTimeWaitsForFirmware512() throws Exception {
        connect();
        // Refused while no firmware has been reported.
        assertRefused(exec("setDeviceSleepTime", "[\"30\"]"));
        pen.send(text(FIRMWARE, "BP-0511"));
        // 511 is still below 512.
        assertRefused(exec("setDeviceSleepTime", "[\"30\"]"));
        pen.send(text(FIRMWARE, "BP-0512"));
        // The page gets 512 for BP-0512, the number with its leading zero dropped.
        assertEquals(512, lastPageCall("notifyFirmwareWithNewVersion").getJSONObject("data").getIntValue("newVersion"));
        assertAnswer("S01", "00005", exec("setDeviceSleepTime", "[\"300\"]"));
        // 300 minutes, big-endian as setsleeptime builds it: 300 >> 8 is 1 and the low byte is 300
        // - 256 = 44.
        assertArrayEquals(new byte[] {SLEEP_TIME, 1, 44}, lastCommand());
    }

    @Test
    public void syncModeAndFlashLightReachThePen() throws Exception {
        connect();
        // The string argument "1" becomes mode byte 1, non-real-time.
        assertAnswer("S01", "00004", exec("switchSynchronizationMode", "[\"1\"]"));
        assertArrayEquals(new byte[] {SYNC_MODE, 1}, lastCommand());
        assertAnswer("S01", "00006", exec("notifyFlashLight", "[]"));
        assertArrayEquals(new byte[] {FLASH_LIGHT}, lastCommand());
    }

    @Test
    public void bluetoothAdapterOpensClosesAndTellsItsState() throws Exception {
        adapter.disable();
        // While the adapter is off the state action answers F09 10003; once it is on, the same
        // action answers S01 00007.
        assertAnswer("F09", "10003", exec("getBluetoothAdapterState", "[]"));
        // With the default shadow, enable() takes effect at once, so open answers straight away.
        assertAnswer("S01", "00007", exec("openBluetoothAdapter", "[]"));
        assertTrue(adapter.isEnabled());
        assertAnswer("S01", "00007", exec("getBluetoothAdapterState", "[]"));
        assertAnswer("S01", "00007", exec("closeBluetoothAdapter", "[]"));
        assertFalse(adapter.isEnabled());
    }

    /** An adapter that, as on a phone, is still turning when enable() or disable() returns. */
    @Implements(BluetoothAdapter.class)
    public static class TurningAdapter extends ShadowBluetoothAdapter {
        /**
         * Only moves to STATE_TURNING_ON; turn() finishes the change.
         */
        @Implementation
        protected boolean enable() {
            setState(BluetoothAdapter.STATE_TURNING_ON);
            return true;
        }

        @Implementation
        protected boolean disable() {
            // Only moves to STATE_TURNING_OFF, so close cannot answer until turn() reports
            // STATE_OFF.
            setState(BluetoothAdapter.STATE_TURNING_OFF);
            return true;
        }
    }

    @Test
    @Config(shadows = TurningAdapter.class)
    public void openAndCloseAnswerOnceTheAdapterHasTurned() throws Exception {
        turn(BluetoothAdapter.STATE_OFF);
        // exec returns null while the adapter is turning; the answer is held until the state
        // broadcast reports the final state.
        assertNull(exec("openBluetoothAdapter", "[]"));
        turn(BluetoothAdapter.STATE_ON);
        // The held answer comes later as page JavaScript; true with status 1 marks a successful
        // result for that callback id.
        assertLaterAnswer("BibipenPlugin1", "00007");
        assertNull(exec("closeBluetoothAdapter", "[]"));
        turn(BluetoothAdapter.STATE_OFF);
        assertLaterAnswer("BibipenPlugin2", "00007");
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        String answer = exec("formatPen", "[]");
        // An unknown action gets an F07 answer with an Invalid action message.
        assertTrue(answer, answer.contains(" F07 ") && answer.contains("Invalid action"));
    }

    @Test
    public void everyPenPacketReachesThePage() throws Exception {
        connect();
        // Each packet is a type byte and then its payload, laid out as in BluetoothLEService.
        pen.send((byte) BATTERY, (byte) 87);
        assertEquals(87, data("notifyBattery").getIntValue("battery"));
        String[] pointCalls = {"notifyRealTimePointData", "notifyBatchPointData", "notifyWrittingBatchPointData"};
        int[] pointTypes = {REAL_TIME, BATCH, WRITING_BATCH};
        for (int i = 0; i < pointCalls.length; i++) {
            // Two points in 9 bytes; 40000 does not fit a signed short, so reading it back as
            // 40000 shows the coordinates are decoded as unsigned.
            pen.send(ByteBuffer.allocate(9).put((byte) pointTypes[i]).putShort((short) 300).putShort((short) 200)
                    .putShort((short) 40000).putShort((short) 7).array());
            JSONArray points = lastPageCall(pointCalls[i]).getJSONArray("data");
            assertEquals(2, points.size());
            assertEquals(300, points.getJSONObject(0).getIntValue("x"));
            assertEquals(200, points.getJSONObject(0).getIntValue("y"));
            assertEquals(40000, points.getJSONObject(1).getIntValue("x"));
        }
        // Three packages still to come, then one point (12, 34).
        pen.send(ByteBuffer.allocate(7).put((byte) OFFLINE_BATCH).putShort((short) 3).putShort((short) 12)
                .putShort((short) 34).array());
        assertEquals(34, lastPageCall("notifyOfflineBatchPointData").getJSONArray("data").getJSONObject(0).getIntValue("y"));
        pen.send(text(MODEL, "BP-S1"));
        assertEquals("BP-S1", data("notifyModel").getString("model"));
        pen.send(ByteBuffer.allocate(5).put((byte) UNSYNCED).putFloat(42.5f).array());
        assertEquals(42.5f, data("unsynchronizedDataWithPercentage").getFloatValue("percentage"), 0f);
        pen.send((byte) SYNC_COMPLETE);
        assertEquals("00011", lastPageCall("notifySyncComplete").getString("code"));
        pen.send((byte) PEN_SYNC_MODE, (byte) 1);
        // The page sees mode 0 although the packet carried 1, and the last command written is
        // still SYNC_MODE 0.
        assertEquals(0, data("notifyDataSynchronizationMode").getIntValue("mode"));
        assertArrayEquals(new byte[] {SYNC_MODE, 0}, lastCommand());
        // 15 bytes: type, three floats and a u16 direction, which the page gets under the key
        // jiaodu.
        pen.send(ByteBuffer.allocate(15).put((byte) ACCELEROMETER).putFloat(1.5f).putFloat(-2f).putFloat(9.75f)
                .putShort((short) 90).array());
        JSONObject xyz = data("accelerometerDataSendFromPenOnXYZ");
        assertEquals(-2f, xyz.getFloatValue("y"), 0f);
        assertEquals(9.75f, xyz.getFloatValue("z"), 0f);
        assertEquals(90, xyz.getIntValue("jiaodu"));
        pen.send((byte) CAMERA_COVERED);
        assertEquals("00012", lastPageCall("notifyCameraHasBeenCovered").getString("code"));
        pen.send((byte) CHARGE_STATE, (byte) 1);
        assertEquals("00013", lastPageCall("notifyChargeState").getString("code"));
        pen.send((byte) CHARGE_STATE, (byte) 2);
        // Charge state 2 carries its own msg text.
        assertEquals("电量已经充满", lastPageCall("notifyChargeState").getString("msg"));
        pen.send((byte) CONTINUE_USE, (byte) 1);
        assertEquals("00009", lastPageCall("notifyContinueToUseSuccess").getString("code"));

        pen.send(text(BOUND_MOBILE, "13800000000"));
        assertEquals("13800000000", data("notifyBoundMobile").getString("mobile"));
        // No disconnect happened earlier in this test, so this report shows the bound-mobile
        // packet ends the link.
        assertEquals(MAC, data("notifyDeviceDisconnectSuccess").getString("address"));

        connect();
        pen.send((byte) CONTINUE_USE, (byte) 0);
        // A failed continue-use also ends the link, so the next assertion counts a second
        // disconnect report.
        assertEquals("00010", lastPageCall("notifyContinueToUseFail").getString("code"));
        assertEquals(2, host.pageCalls.stream().filter(c -> c.startsWith("notifyDeviceDisconnectSuccess(")).count());
    }

    @Test
    public void loadingAsksPermissionsBindsTheServiceAndDestroyUnbindsIt() throws Exception {
        // Loading the plugin asks for fine location among its permissions.
        assertTrue(Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Exactly one service binding is made while loading.
        assertEquals(1, app.getBoundServiceConnections().size());
        ServiceConnection connection = app.getBoundServiceConnections().get(0);
        connect();
        pen.send((byte) BATTERY, (byte) 50);
        assertEquals(50, data("notifyBattery").getIntValue("battery"));

        host.appView.handleDestroy();
        // Destroying the web view unbinds that same connection, and only it.
        assertEquals(List.of(connection), app.getUnboundServiceConnections());
    }

    private String exec(String action, String args) throws Exception {
        return host.exec("BibipenPlugin", action, args);
    }

    private void connect() throws Exception {
        // The answer comes when the link request goes out; the link's outcome reaches the page as
        // a separate call.
        assertAnswer("S01", "00002", exec("connectDevice", "[\"" + MAC + "\"]"));
    }

    private void turn(int state) {
        // Sets the shadow state and broadcasts ACTION_STATE_CHANGED with it, as the system would,
        // then calls CordovaHost.idle() before the test checks for an answer.
        shadowOf(adapter).setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        CordovaHost.idle();
    }

    private static void assertAnswer(String status, String code, String answer) {
        // Answers are matched as text: the status between spaces and the code as a JSON field.
        assertTrue(answer, answer.contains(" " + status + " ") && answer.contains("\"code\":\"" + code + "\""));
    }

    /** An answer sent after exec returned; Cordova evaluates it in the page. */
    private void assertLaterAnswer(String callbackId, String code) {
        // The latest script the WebView evaluated, which is how a held result reaches the page.
        String js = shadowOf((WebView) host.appView.getView()).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("cordova.callbackFromNative('" + callbackId + "',true,1,") && js.contains(code));
    }

    private static void assertRefused(String answer) {
        // A refusal is F09 with 512 somewhere in the answer.
        assertTrue(answer, answer.contains(" F09 ") && answer.contains("512"));
    }

    private JSONObject lastPageCall(String name) {
        // Scans from the end, so the most recent call of that name wins.
        for (int i = host.pageCalls.size() - 1; i >= 0; i--) {
            String call = host.pageCalls.get(i);
            if (call.startsWith(name + "(")) {
                // Strips the name, its opening parenthesis and the closing one, then parses the
                // single JSON argument.
                return JSON.parseObject(call.substring(name.length() + 1, call.length() - 1));
            }
        }
        throw new AssertionError(name + " never reached the page: " + host.pageCalls);
    }

    private JSONObject data(String name) {
        return lastPageCall(name).getJSONObject("data");
    }

    private byte[] lastCommand() {
        return pen.commands.get(pen.commands.size() - 1);
    }

    private static byte[] text(int type, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // A type byte, then UTF-8 text with no length field; the service's text() reads it to the
        // packet's end.
        return ByteBuffer.allocate(bytes.length + 1).put((byte) type).put(bytes).array();
    }
}
