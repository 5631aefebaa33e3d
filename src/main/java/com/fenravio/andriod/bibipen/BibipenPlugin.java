/*
 * Connects a Cordova web page to a smart pen over Bluetooth LE. Page calls arrive through execute,
 * which maps each action name to a private method. That method either sends a pen command through
 * BiBiCommand or switches the phone's Bluetooth adapter, then answers the callback with a
 * ResultData JSON string. Separately, initialize binds BluetoothLEService, and the bound service
 * is handed blueDelegate, whose callbacks turn pen events into javascript: calls on
 * window.BlueDelegate in the WebView. Both paths share penDeviceList, the static connected MAC,
 * and firmwareVersion, which the pen reports and which gates the sleep-time command.
 */
package com.fenravio.andriod.bibipen;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrilor.bpen.binder.BiBiBinder;
import com.dalrilor.bpen.command.BiBiCommand;
import com.dalrilor.bpen.delegate.BlueDelegate;
import com.dalrilor.bpen.model.Pen;
import com.dalrilor.bpen.model.PointData;
import com.dalrilor.bpen.service.BluetoothLEService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pen events reach the page only after onServiceConnected has registered blueDelegate with the
 * service, so commands sent before the bind completes get no event replies.
 */
public class BibipenPlugin  extends CordovaPlugin {

    private static final String LOG_TAG = "################";

    /**
     * Set by serConn's callbacks and read by onDestroy, so unbindService is only called on a
     * connection that is still bound.
     */
    private boolean isBound = false;


    /**
     * Written by every constructor call and read by each delegate callback to reach webView, so
     * events go to the most recently constructed plugin.
     */
    private static BibipenPlugin instance;

    /**
     * Static, so it is shared by all plugin instances. It is set in didConnect, cleared in
     * didDisconnect when the addresses match, and cleared before each new connectDevice.
     */
    private static String CURRENT_CONNECT_DEVICE_MAC;

    /**
     * Zero until notifyFirmwareWithNewVersion runs, and reset to zero on disconnect, so
     * setDeviceSleepTime refuses the command whenever no version has been reported for the current
     * connection.
     */
    int firmwareVersion;

    /**
     * Cleared at each scan start and filled by addPenDevice. Every discovery notification sends
     * the whole list, not just the new pen.
     */
    List<Pen> penDeviceList = new ArrayList<>();


    /**
     * Cordova constructs the plugin; recording this instance here lets the delegate's anonymous
     * callbacks reach the current webView.
     */
    public BibipenPlugin (){
        instance = this;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each known action returns true after its handler has answered or arranged to answer the
        // callback. The adapter actions may answer later from a broadcast receiver.
        if (action.equals("startScanDevices")) {
            this.startScanDevices(callbackContext);
            return true;
        }else  if(action.equals("stopScanDevices")){
            this.stopScanDevices(callbackContext);
            return true;

        }else  if(action.equals("connectDevice")){
            // Forgets any previous pen address before a new connect; the address is only set again
            // when didConnect fires.
            if(CURRENT_CONNECT_DEVICE_MAC != null){
                System.out.println("===========================当前有连接智能笔"+CURRENT_CONNECT_DEVICE_MAC);
                CURRENT_CONNECT_DEVICE_MAC=null;
            }

            // args.getString(0) throws JSONException if the page passes no argument, and that
            // propagates out of execute.
            this.connectDevice(args.getString(0),callbackContext);
            return true;

        }else  if(action.equals("disconnectDevice")){
            this.disconnectDevice(callbackContext);
            return true;

        }else  if(action.equals("setDeviceSleepTime")){
            // The argument arrives as a string and is parsed here. For example ["10"] gives 10
            // minutes, while a non-numeric string throws NumberFormatException out of execute.
            this.setDeviceSleepTime(Integer.parseInt(args.getString(0)),callbackContext);
            return true;

        }else  if(action.equals("switchSynchronizationMode")){
            this.switchSynchronizationMode(Integer.parseInt(args.getString(0)),callbackContext);
            return true;

        }else  if(action.equals("notifyFlashLight")){
            this.notifyFlashLight(callbackContext);
            return true;
        }else  if(action.equals("openBluetoothAdapter")){
            this.openBluetoothAdapter(callbackContext);
            return true;
        }else  if(action.equals("closeBluetoothAdapter")){
            this.closeBluetoothAdapter(callbackContext);
            return true;
        }else  if(action.equals("getBluetoothAdapterState")){
            this.getBluetoothAdapterState(callbackContext);
            return true;
        }
        // Returning false tells Cordova this plugin does not handle the action.
        return false;
    }

    private void switchSynchronizationMode(int mode ,CallbackContext  callbackContext ){
        //模式   0：实时模式  1：非实时模式
        BiBiCommand.switchSynchronizationMode(cordova.getActivity(), mode);
        // Only 0 picks the first label; any other mode value, not just 1, is reported with the
        // second label.
        callbackContext.success(ResultData.success(MessageCons.CD00004,  "数据同步模式"+"【"+ (mode==0?"实时模式":"非实时数据")+"】"+"切换完成").toString());
    }

    private void notifyFlashLight(CallbackContext  callbackContext ){
        BiBiCommand.notifyFlashLight(cordova.getActivity());
        callbackContext.success(ResultData.success(MessageCons.CD00006,  "智能笔闪一闪成功").toString());
    }

    private void setDeviceSleepTime(int min ,CallbackContext  callbackContext ){
        // 0x200 is 512, matching the message. Because firmwareVersion starts at 0 and is reset on
        // disconnect, this rejects the call until the connected pen has reported its version.
        if(firmwareVersion<0x200){
            callbackContext.error("休眠时间设置需要智能笔固件版本号512以上！");
            return;
        }
        BiBiCommand.setsleeptime(cordova.getActivity(), min);
        callbackContext.success(ResultData.success(MessageCons.CD00005,  "设置设备休眠时间"+min+"分钟已完成.").toString());
    }

    private void connectDevice(String macAddress,CallbackContext  callbackContext ){
        System.out.println("连接智能笔成功???????"+macAddress);

        // True here only means the connect command was issued; the real result arrives later via
        // didConnect or didConnectFail, which is why the success message asks the page to wait.
        boolean isConnectDevice = BiBiCommand.connect(cordova.getActivity(), macAddress);
        if(isConnectDevice ){
            callbackContext.success(ResultData.success(MessageCons.CD00002,  "连接智能笔命令发送成功,请等待连接成功通知").toString());
        }else{
            callbackContext.error(ResultData.error(MessageCons.CD10002, "连接智能笔命令发送失败,请重新连接智能笔").toString());
        }
    }

    private void disconnectDevice( CallbackContext  callbackContext ){
        BiBiCommand.disconnect(cordova.getActivity());
        callbackContext.success(ResultData.success(MessageCons.CD00003,  "已成功断开智能笔连接").toString());
    }

    /**
     * Reads the adapter's current state once and answers with no waiting, unlike the open and
     * close methods.
     */
    private void getBluetoothAdapterState( CallbackContext  callbackContext){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter.isEnabled() ){
            callbackContext.success(ResultData.success(MessageCons.CD00007,  "手机蓝牙适配器已打开").toString());
        }else{
            callbackContext.error(ResultData.error(MessageCons.CD10003, "手机蓝牙适配器未打开").toString());
        }
    }

    /**
     * enable() only starts turning the adapter on, so after an accepted request the state is read
     * once the adapter has settled.
     */
    private void openBluetoothAdapter( CallbackContext  callbackContext){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean requested = false;
        // When the adapter is already on, requested stays false and the answer below is given at
        // once as success. If enable() refuses, requested is also false and the immediate check
        // reports the error.
        if(!bluetoothAdapter.isEnabled() ){
            requested = bluetoothAdapter.enable();
        }

        // Trace: the adapter is off and enable() returns true, so state goes TURNING_ON then ON.
        // The receiver ignores TURNING_ON, runs on ON, and isEnabled then reports success.
        afterAdapterSettles(requested, BluetoothAdapter.STATE_ON, () -> {
            if(bluetoothAdapter.isEnabled() ){
                callbackContext.success(ResultData.success(MessageCons.CD00007,  "手机蓝牙适配器已打开").toString());
            }else{
                callbackContext.error(ResultData.error(MessageCons.CD10003, "手机蓝牙适配器未打开").toString());
            }
        });
    }

    /**
     * Mirrors openBluetoothAdapter. Already off gives an immediate success; a refused disable()
     * leaves requested false, and the immediate check then reports the error because the adapter
     * is still on.
     */
    private void closeBluetoothAdapter( CallbackContext  callbackContext){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean requested = false;
        if(bluetoothAdapter.isEnabled() ){
            requested = bluetoothAdapter.disable();
        }
        // Reads the state once the adapter has settled, the same way openBluetoothAdapter does.
        afterAdapterSettles(requested, BluetoothAdapter.STATE_OFF, () -> {
            if(!bluetoothAdapter.isEnabled() ){
                callbackContext.success(ResultData.success(MessageCons.CD00007,  "手机蓝牙适配器已关闭").toString());
            }else{
                callbackContext.error(ResultData.error(MessageCons.CD10004, "手机蓝牙适配器未关闭").toString());
            }
        });
    }

    /**
     * Runs answer at once unless a requested change has not reached target yet; then it runs when
     * ACTION_STATE_CHANGED reports the adapter fully on or off.
     */
    private void afterAdapterSettles(boolean requested, int target, Runnable answer){
        // getState is checked as well as requested, since the change may already have finished by
        // the time this runs; then no receiver is registered.
        if(!requested || BluetoothAdapter.getDefaultAdapter().getState() == target){
            answer.run();
            return;
        }
        // The receiver is registered on the activity for each pending request, and stays
        // registered until a final ON or OFF state arrives.
        cordova.getActivity().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // TURNING_ON and TURNING_OFF are transitional and ignored. Either final state ends
                // the wait, even if it is not target, and answer itself decides success or error
                // by reading isEnabled.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if(state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF){
                    // Unregistering before answering keeps a later state change from running
                    // answer a second time.
                    cordova.getActivity().unregisterReceiver(this);
                    answer.run();
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void startScanDevices( CallbackContext  callbackContext){
        // Emptying the list first means pens found in an earlier scan are reported again as new in
        // this one.
        penDeviceList.clear();
        boolean isStartScan = BiBiCommand.startScanWithQueue(cordova.getActivity());
        if(isStartScan ){
            callbackContext.success(ResultData.success(MessageCons.CD00000,  "开始扫描智能笔").toString());
        }else{
            callbackContext.error(ResultData.error(MessageCons.CD10000, "扫描智能笔失败").toString());
        }
    }
    private void stopScanDevices(CallbackContext  callbackContext ){
        // Only the command's boolean result is reported; no discovery state in this class changes
        // on stop.
        boolean isStopScan = BiBiCommand.stopscan(cordova.getActivity());
        if(isStopScan) {
            callbackContext.success(ResultData.success(MessageCons.CD00001,  "停止扫描智能笔").toString());
        }else{
            callbackContext.error(ResultData.error(MessageCons.CD10001, "停止扫描智能笔失败").toString());
        }
    }


    /**
     * Bound in initialize with BIND_AUTO_CREATE. This is the only place blueDelegate is given to
     * the service, so it is what routes every pen callback below into this plugin.
     */
    private ServiceConnection serConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBound = true;
            Log.d(LOG_TAG," BluetoothLEService onServiceConnected.");
            // The cast assumes the service returns a BiBiBinder from onBind; getService exposes
            // the BluetoothLEService instance itself.
            BiBiBinder binder = (BiBiBinder) service;
            bluetoothService = binder.getService();
            bluetoothService.setblueDelegate(blueDelegate);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onServiceDisconnected is called when the service's process goes away unexpectedly,
            // and marking it unbound stops onDestroy from unbinding twice.
            isBound = false;
        }
    };

    private BluetoothLEService bluetoothService = null;

    /**
     * Each callback follows the same pattern: build a map or message into a ResultData, then post
     * a lambda to the UI thread that calls
     * webView.loadUrl("javascript:window.BlueDelegate.<name>(json)"). The WebView must only be
     * touched on the UI thread, and service callbacks may arrive on other threads.
     */
    BlueDelegate blueDelegate = new BlueDelegate() {

        /**
         * 扫描回调
         * @param penDevice 蓝牙笔对象
         * @param rssi
         */

        @Override
        public void didDiscoverWithPen(Pen penDevice,int rssi) {
            Log.d(LOG_TAG,"扫描到智能笔[回调] didDiscoverWithPen");
            // addPenDevice returns true only for a pen that is new and named, so repeated
            // advertisements of the same pen produce no page notification.
            boolean isAdd = addPenDevice(penDevice);

            if(isAdd){
                ResultData resultData = ResultData.success(penDeviceList);
                // The JSON string is built by resultData.toString() inside the lambda, so it is
                // produced on the UI thread when the lambda runs.
                cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyDiscoverWithPen("+resultData.toString()+")"));
            }
        }
        /**
         * 连接失败
         * @param gatt
         * @param status
         * @param newStatus
         */
        @Override
        public void didConnectFail(BluetoothGatt gatt, int status, int newStatus) {
            // Only the GATT status codes are sent; the failing device's address is not included in
            // this payload.
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("status",status);
            map.put("newState",newStatus);
            ResultData resultData = ResultData.success(map);
            Log.d(LOG_TAG,"didConnectFail "+resultData);
            // Refreshes penListAdapter 10 ms later on updateHandler's thread.
            updateHandler.postDelayed(updateRunnable, 10);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyDeviceConnectFail("+resultData.toString()+")"));

        }
        /**
         * 连接成功
         *
         * @param penDevice
         * @param status
         * @param newStatus
         */
        @Override
        public void didConnect(Pen penDevice, int status, int newStatus) {
            System.out.println("============================智能笔蓝牙连接成功"+penDevice.getAddress());
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("name",penDevice.getName());
            map.put("address",penDevice.getAddress());
            map.put("status",status);
            map.put("newState",newStatus);

            ResultData resultData = ResultData.success( map);
            Log.d(LOG_TAG,"###################################### didConnect "+ resultData);
            updateHandler.postDelayed(updateRunnable, 10);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyDeviceConnectSuccess("+resultData.toString()+")"));

            // The address is recorded after the page has been notified, so connectDevice and
            // didDisconnect can later compare against it.
            CURRENT_CONNECT_DEVICE_MAC = penDevice.getAddress();

            Log.d(LOG_TAG,"###################################### didConnect 当前连接的设备Mac地址 "+ CURRENT_CONNECT_DEVICE_MAC);
            // Each new connection forces the pen into mode 0, the real-time mode, without waiting
            // for the page to ask.
            BiBiCommand.switchSynchronizationMode(cordova.getActivity(), 0);
        }
        /**
         * 连接断开
         * @param penDevice
         * @param status
         * @param newStatus
         */
        @Override
        public void didDisconnect(Pen penDevice, int status, int newStatus) {
            System.out.println("#################### didDisconnect");
            // With no usable address the page gets notifyDeviceConnectFail with no argument, and
            // the stored MAC and firmwareVersion are left unchanged.
            if(penDevice==null || penDevice.getAddress()==null){
                cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyDeviceConnectFail()"));
                return;
            }
            // The stored address is only cleared when it matches, so a disconnect reported for
            // some other pen keeps the current one.
            if(CURRENT_CONNECT_DEVICE_MAC!=null && penDevice.getAddress().equals(CURRENT_CONNECT_DEVICE_MAC)){
                CURRENT_CONNECT_DEVICE_MAC=null;
            }
            // Forces setDeviceSleepTime to refuse until the next pen reports its firmware version.
            firmwareVersion=0;

            Map<String,Object> map = new HashMap<String,Object>();
            map.put("name",penDevice.getName());
            map.put("address",penDevice.getAddress());
            map.put("status",status);
            map.put("newState",newStatus);

            ResultData resultData = ResultData.success( map);

            Log.d(LOG_TAG,"didDisconnect "+ resultData);
            // Posted before the list refresh, so both runnables queue on their handlers' threads
            // in this order.
            deviceDisconnect();
            updateHandler.postDelayed(updateRunnable, 10);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyDeviceDisconnectSuccess("+resultData.toString()+")"));
        }
        /**
         * 通知电池电量
         *
         * @param battery 电池电量百分比
         */
        @Override
        public void notifyBattery(int battery) {

            // Battery is passed through as an int percentage under the key "battery".
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("battery",battery);
            ResultData resultData = ResultData.success(map);
            Log.d(LOG_TAG,"notifyBattery "+resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyBattery("+resultData.toString()+")"));
        }

        /**
         * 实时数据回调，将收到的点数据转发给页面。
         */
        @Override
        public void notifyRealTimePointData(List<PointData> pointDatalist) {
            // A new list holds the points, so if the caller clears or reuses pointDatalist after
            // this returns, what the lambda later sends does not change. The batch, writing and
            // offline callbacks below copy the same way.
            List<Object> list = new ArrayList<>();
            list.addAll(pointDatalist);
            Log.d(LOG_TAG," notifyRealTimePointData ");
            ResultData resultData = ResultData.success(list);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyRealTimePointData("+resultData.toString()+")"));
        }
        /**
         * 通知实时点数据数组  BatchPointDataList
         */
        @Override
        public void notifyBatchPointData(List<PointData> pointDatalist) {
            List<Object> list = new ArrayList<>();
            list.addAll(pointDatalist);
            Log.d(LOG_TAG," notifyBatchPointData ");
            ResultData resultData = ResultData.success(list);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyBatchPointData("+resultData.toString()+")"));
        }

        /**
         * 通知智能笔正在书写的批量坐标点数据
         */
        @Override
        public void notifyWrittingBatchPointData(List<PointData> pointDatalist) {
            List<Object> list = new ArrayList<>();
            list.addAll(pointDatalist);
            ResultData resultData = ResultData.success(list);
            Log.d(LOG_TAG,"notifyWrittingBatchPointData "+resultData);
            // Concatenating resultData calls its toString, the same as the explicit call used in
            // the other callbacks.
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyWrittingBatchPointData("+resultData+")"));
        }

        /**
         * 智能笔在进行非实时同步时返回的坐标点数据及包数
         *
         * @param pointDatalist
         * @param remainpackage
         */
        @Override
        public void notifyOfflineBatchPointData(List<PointData> pointDatalist, int remainpackage) {
            // remainpackage is only logged; the page receives the points but not the
            // remaining-package count.
            Log.d(LOG_TAG,"剩余包数 "+remainpackage);
            List<Object> list = new ArrayList<>();
            list.addAll(pointDatalist);
            ResultData resultData = ResultData.success(list);
            Log.d(LOG_TAG,"notifyOfflineBatchPointData "+resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyOfflineBatchPointData("+resultData+")"));
        }
        /**
         * 返回目前固件版本号
         *
         * @param version
         */
        @Override
        public void notifyFirmwareWithNewVersion(String version) {
            // Takes the text after the last '-'. With no '-', lastIndexOf gives -1, so the
            // substring starts at 0 and the whole string is used; "X-Y" yields "Y".
            String sversion = version.substring(version.lastIndexOf("-")+1);
            // The parsed number is what setDeviceSleepTime compares against 0x200 and what the
            // page receives as newVersion.
            firmwareVersion = Utils.getIntByStr(sversion);
            Log.d(LOG_TAG,"notifyFirmwareWithNewVersion 固件版本号  "+version+"  "+firmwareVersion);
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("newVersion",firmwareVersion);
            ResultData resultData = ResultData.success(map);
            Log.d(LOG_TAG,"notifyFirmwareWithNewVersion "+resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyFirmwareWithNewVersion("+resultData.toString()+")"));
        }

        /**
         * 返回离线数据同步的进度
         *
         * @param percentage
         */
        @Override
        public void unsynchronizedDataWithPercentage(float percentage) {
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("percentage",percentage);
            ResultData resultData = ResultData.success(map);

            Log.d(LOG_TAG,"unsynchronizedDataWithPercentage "+resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.unsynchronizedDataWithPercentage("+resultData+")"));
        }

        /**
         * 返回智能笔同步模式 0 表示实时 1 表示非实时
         *
         * @param mode
         **/
        @Override
        public void notifyDataSynchronizationMode(int mode) {

            // A pen reporting non-real-time mode 1 is switched back to mode 0, matching the switch
            // done in didConnect.
            if (1 == mode) {
                BiBiCommand.switchSynchronizationMode(cordova.getActivity(), 0);//强制实时
            }

            Map<String,Object> map = new HashMap<String, Object>();
            // The page is always told mode 0, even when the pen reported 1, since the line above
            // has already requested the switch.
            map.put("mode",0);//实时
            ResultData resultData = ResultData.success(map);

            Log.d(LOG_TAG,"notifyDataSynchronizationMode "+resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyDataSynchronizationMode("+resultData+")"));
        }

        /**
         * 智能笔可以继续使用
         */
        @Override
        public void notifyContinueToUseSuccess() {
            // Unlike the other callbacks, this one posts deviceConnectRunnable and a list refresh
            // before informing the page.
            ResultData resultData = ResultData.success(MessageCons.CD00009, "智能笔可以继续使用");

            Log.d(LOG_TAG,"notifyContinueToUseSuccess "+resultData);
            deviceConnect();
            updateHandler.postDelayed(updateRunnable, 10);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyContinueToUseSuccess("+resultData+")"));

        }

        /**
         * 智能笔无法继续使用
         */
        @Override
        public void notifyContinueToUseFail() {
            // The disconnect command is sent before the page is told, so a didDisconnect callback
            // may follow this notification.
            BiBiCommand.disconnect(cordova.getActivity());
            ResultData resultData = ResultData.success(MessageCons.CD00010, "智能笔无法继续使用");

            Log.d(LOG_TAG,"notifyContinueToUseFail "+resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyContinueToUseFail("+resultData+")"));
        }

        @Override
        public void notifyModel(String model) {

            Map<String,Object> map = new HashMap<String, Object>();
            map.put("model",model);

            ResultData resultData = ResultData.success(map);

            Log.d(LOG_TAG,"notifyModel "+resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyModel("+resultData+")"));

        }
        @Override
        public void notifySyncComplete() {
            ResultData resultData = ResultData.success(MessageCons.CD00011, "数据同步完成");
            Log.d(LOG_TAG,"notifySyncComplete " +resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifySyncComplete("+resultData+")"));

        }
        @Override
        public void notifyBoundMobile(String mobile) {
            // Receiving a bound mobile number disconnects the pen first, then passes the number to
            // the page under "mobile".
            BiBiCommand.disconnect(cordova.getActivity());

            Map<String,Object> map = new HashMap<String, Object>();
            map.put("mobile",mobile);

            ResultData resultData = ResultData.success(map);
            Log.d(LOG_TAG,"notifyBoundMobile " + resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyBoundMobile("+resultData+")"));

        }
        /**
         * 返回智能笔三轴数据
         *
         * @param angleX    X轴数据
         * @param angleY    Y轴数据
         * @param angleZ    Z轴数据
         * @param direction 角度
         */
        @Override
        public void accelerometerDataSendFromPenOnXYZ(float angleX, float angleY, float angleZ, int direction) {
            // The three axis values go out as floats under x, y and z, and direction goes under
            // the key "jiaodu"; the page must read these exact keys.
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("x",angleX);
            map.put("y",angleY);
            map.put("z",angleZ);
            map.put("jiaodu",direction);
            ResultData resultData = ResultData.success(map);
            Log.d(LOG_TAG,"accelerometerDataSendFromPenOnXYZ " + resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.accelerometerDataSendFromPenOnXYZ(" + resultData + ")"));

        }
        /**
         * 摄像头被遮挡
         */
        @Override
        public void notifyCameraState() {
            Log.d(LOG_TAG,"notifyCameraState  摄像头被遮挡 ");
            ResultData resultData =	ResultData.success(MessageCons.CD00012, "摄像头被遮挡");
            Log.d(LOG_TAG,"notifyCameraState " +resultData);
            // The page-side function name differs from the callback name: this one calls
            // notifyCameraHasBeenCovered.
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyCameraHasBeenCovered("+resultData+")"));

        }
        /**
         * 充电回调
         * @param   chargestatus   0；没充电  1:充电中  2： 充电完成
         */
        @Override
        public void notifyChargeState(int chargestatus) {
            ResultData	resultData;
            // Status 1 maps to CD00013 and status 2 to CD00014. Every other value, including 0,
            // falls into the last branch, which also uses CD00014, so the page can only tell 2
            // from other values by the message text.
            if(chargestatus ==1) {
                Log.d(LOG_TAG,"notifyChargeState 充电中 ");
                resultData =	ResultData.success(MessageCons.CD00013, "充电中");
            }else if(chargestatus ==2){
                Log.d(LOG_TAG,"notifyChargeState 电量已经充满 ");
                resultData =	ResultData.success(MessageCons.CD00014, "电量已经充满");
            }else {
                Log.d(LOG_TAG,"notifyChargeState 没充电 ");
                resultData =	ResultData.success(MessageCons.CD00014, "未充电");
            }

            Log.d(LOG_TAG,"notifyChargeState " +resultData);
            cordova.getActivity().runOnUiThread(() -> instance.webView.loadUrl("javascript:window.BlueDelegate.notifyChargeState("+resultData+")"));

        }
    };

    /**
     * Adds a pen only if it is not already in penDeviceList and has a non-null name, returning
     * whether it was added; this result decides whether didDiscoverWithPen notifies the page.
     */
    private boolean addPenDevice(Pen penDevice)  {
        // contains relies on Pen's equals, so two discoveries count as one pen only if Pen treats
        // them as equal.
        if(!penDeviceList.contains(penDevice)){
            String penName = penDevice.getName();
            // Unnamed pens are never listed, even if they are new.
            if(penName != null){
                penDeviceList.add(penDevice);
                return true;
            }
        }
        return false;
    }


    /**
     * A Handler built with no arguments binds to the Looper of the thread running the constructor,
     * so posted runnables run on that thread.
     */
    Handler deviceConnectHandler=  new Handler();
    Runnable deviceConnectRunnable=  new Runnable() {
        public void run(){

        }
    };
    Handler deviceDisconnectHandler=  new Handler();
    Runnable deviceDisconnectRunnable=  new Runnable() {
        public void run(){

        }
    };

    /**
     * deviceConnect and deviceDisconnect post their runnables rather than running them, so the
     * runnable executes on the handler's thread after the current callback returns.
     */
    private void deviceConnect(){
        deviceConnectHandler.post(deviceConnectRunnable);
    }
    private void deviceDisconnect(){
        deviceDisconnectHandler.post(deviceDisconnectRunnable);
    }
    /**
     * updateRunnable is posted 10 ms later by the connect, disconnect, connect-fail and
     * continue-to-use callbacks, so the adapter refreshes on this handler's thread after the
     * event.
     */
    Handler updateHandler=  new Handler();
    Runnable updateRunnable=  new Runnable() {

        public void run(){
            // Tells observers of penListAdapter that the count, penDeviceList.size(), may have
            // changed.
            penListAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Its count follows penDeviceList, and getView returns the view it is given unchanged.
     */
    BaseAdapter penListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Reads the list live, so the count reflects whatever addPenDevice or startScanDevices
            // did last.
            return penDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position , View currentView , ViewGroup group ) {
            View resultView = currentView;

            return  resultView;
        }

    };

    /**
     * 初始化
     *
     * @param cordova
     * @param webView
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // super.initialize must run first, since it sets the cordova and webView fields that
        // checkPermission and the binding below use.
        super.initialize(cordova, webView);
        //申请权限
        checkPermission() ;

        Intent bluServiceIntent = new Intent(cordova.getActivity(), BluetoothLEService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. Binding is asynchronous, so
        // the delegate is only set once serConn.onServiceConnected fires.
        cordova.getActivity().bindService(bluServiceIntent, serConn, Context.BIND_AUTO_CREATE);

        Log.d(LOG_TAG, "？？？？？？？？？？？？？？？？？？？？？################# pluginInitialize ...");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unbinding only while bound matters because unbindService on a connection that is not
        // bound throws IllegalArgumentException.
        if (isBound) {
            cordova.getActivity().unbindService(serConn);
            isBound = false;
        }
    }
    /**
     * Checks the runtime permissions for the API level and asks for any that are missing. It
     * returns whether all checked permissions were already granted at call time; since the request
     * is asynchronous, the user's answer is not reflected in the result. Below API 23 nothing is
     * checked and true is returned.
     */
    private Boolean checkPermission() {
        Boolean isGranted = true;
        // On API 30 and up, storage access comes from the all-files setting, so only the two
        // location permissions decide isGranted, although all four are requested.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.R){
            // If the app is not an external storage manager, the system settings screen for that
            // access is opened; nothing here waits for the user to return.
            if(!Environment.isExternalStorageManager()){
                Intent  intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                cordova.getActivity().startActivity(intent);
            }

            if (cordova.getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
            if (cordova.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }

            // Request code 102 tags this permission request in the activity's result callback.
            if (!isGranted) {
                cordova.getActivity().requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        102
                );
            }
        }else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On API 23 to 29, all four permissions are checked, and any single denial sets
            // isGranted to false.
            if (cordova.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
            if (cordova.getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
            if (cordova.getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
            if (cordova.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }

            if (!isGranted) {
                cordova.getActivity().requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        102
                );
            }
        }
        // True only when every permission checked for this API level was granted, or when the
        // device is below API 23.
        return isGranted;
    }
}
