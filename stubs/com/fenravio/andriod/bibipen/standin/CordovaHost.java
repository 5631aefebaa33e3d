package com.fenravio.andriod.bibipen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.util.Xml;
import android.webkit.JsPromptResult;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrilor.bpen.service.BluetoothLEService;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the host app and its web page, not rebuilt here (CordovaActivity cannot be created
 * under Robolectric). It does what CordovaActivity does with the real Cordova classes and
 * src/main/res/xml/config.xml, lets Android bind BluetoothLEService, calls plugins through
 * Cordova's JS bridge as the page's cordova.exec does, and keeps every window.BlueDelegate call
 * that the page receives.
 */
public class CordovaHost {
    private static final String PAGE_CALL = "javascript:window.BlueDelegate.";

    public final AppCompatActivity activity;
    public final CordovaWebViewImpl appView;
    /** Each window.BlueDelegate call that the page received, as "name(json)", oldest first. */
    public final List<String> pageCalls = new ArrayList<>();
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbackId;

    public CordovaHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLEService.class), service.onBind(null));

        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        try (Reader config = new FileReader("src/main/res/xml/config.xml")) {
            xml.setInput(config);
            parser.parse(xml);
        }
        SystemWebView page = new SystemWebView(activity) {
            @Override
            public void loadUrl(String url) {
                if (url.startsWith(PAGE_CALL)) {
                    pageCalls.add(url.substring(PAGE_CALL.length()));
                }
                super.loadUrl(url);
            }
        };
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        appView = new CordovaWebViewImpl(new SystemWebViewEngine(page, parser.getPreferences()));
        appView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        cordova.onCordovaInit(appView.getPluginManager());
        idle();

        JsPromptResult init = new JsPromptResult(result -> { });
        shadowOf(page).getWebChromeClient().onJsPrompt(page, "https://localhost/", "", "gap_init:3", init);
        secret = Integer.parseInt(init.getStringResult());
        bridge = (ExposedJsApi) shadowOf(page).getJavascriptInterface("_cordovaNative");
    }

    /**
     * cordova.exec(ok, fail, service, action, args) on the bridge's own thread; returns the answers
     * that Cordova encodes for the page, e.g. "... S01 BibipenPlugin1 s{...}" or "... F09 ...".
     */
    public String exec(String service, String action, String argsJson) throws Exception {
        String id = service + ++callbackId;
        FutureTask<String> call = new FutureTask<>(() -> bridge.exec(secret, service, action, id, argsJson));
        new Thread(call).start();
        String answer = call.get();
        idle();
        return answer;
    }

    /** Runs what is due on the main thread, the pen's replies and the plugin's page calls. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
