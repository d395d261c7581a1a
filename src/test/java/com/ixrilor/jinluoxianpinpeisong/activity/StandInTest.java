package com.ixrilor.jinluoxianpinpeisong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrilor.lkjsbridg.BridgeWebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import app.common.AppPaths;
import app.util.PrefsHelper;
import server.StandInServer;

/**
 * Points AppPaths at the server stand-in and starts each test with no preferences.
 */
public abstract class StandInTest {

    protected StandInServer server;
    protected File serverFolder;

    @Before
    public void startServer() throws Exception {
        serverFolder = Files.createTempDirectory("server").toFile();
        server = new StandInServer(serverFolder);
        AppPaths.pswapBaseUrl = server.url();
        AppPaths.psBaseUrl = server.url();
        PrefsHelper.getPrefs().edit().clear().commit();
        // AppPaths and FileProvider keep the paths of this JVM's first test: take both there.
        FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                "com.ixrilor.jinluoxianpinpeisong.fileprovider", new File(AppPaths.getApkPath()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sends a message to the home page as the page's script does; returns the script that the app runs back. */
    protected static String fromPage(HomeWebActivity home, String handlerName, String data) {
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", handlerName);
        message.addProperty("data", data);
        message.addProperty("callbackId", "cb_" + handlerName);
        assertTrue(shadowOf(home.webView).getWebViewClient().shouldOverrideUrlLoading(home.webView,
                BridgeWebView.SCHEME + Uri.encode(message.toString())));
        idle();
        return shadowOf(home.webView).getLastEvaluatedJavascript();
    }

    /** The message in a script that the app runs on the page. */
    protected static JsonObject toPage(String script) {
        String json = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        return JsonParser.parseString(json).getAsJsonObject();
    }

    protected static void assertAnswers(String handlerName, String data, String script) {
        JsonObject answer = toPage(script);
        assertEquals("cb_" + handlerName, answer.get("responseId").getAsString());
        assertEquals(data, answer.get("responseData").getAsString());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until probe gives a value, for up to 10 s. */
    protected static <T> T await(Supplier<T> probe) {
        for (int i = 0; i < 200; i++) {
            idle();
            T value = probe.get();
            if (value != null) {
                return value;
            }
            LockSupport.parkNanos(50_000_000L);
        }
        throw new AssertionError("nothing came");
    }

    /**
     * Answers a blocking ConfirmDialogHelper dialog from another thread, by the button's label.
     */
    protected static void answerLater(String label) {
        answerLater(label, null);
    }

    /** The same, running first before the click. */
    protected static void answerLater(String label, Runnable first) {
        new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                        Button button = ((AlertDialog) dialog).getButton(which);
                        if (button != null && label.contentEquals(button.getText())) {
                            if (first != null) {
                                first.run();
                            }
                            button.performClick();
                            return;
                        }
                    }
                }
                LockSupport.parkNanos(50_000_000L);
            }
        }).start();
    }
}
