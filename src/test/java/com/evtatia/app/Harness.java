package com.evtatia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/** Runs the app as the system and the web layer do: launches MainActivity, posts to androidBridge. */
final class Harness {
  private static int callbackId;

  private Harness() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Installs a WebView package, as a phone has one, and launches MainActivity. */
  static MainActivity launch() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts a SignalWatch call as the web layer does and returns the answer that comes back. */
  static JSONObject call(MainActivity activity, String method, String options) throws Exception {
    String id = Integer.toString(++callbackId);
    WebView webView = activity.getBridge().getWebView();
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"SignalWatch\",\"methodName\":\""
      + method + "\",\"options\":" + options + "}");
    String[] js = new String[1];
    await(() -> {
      shadowOf(Looper.getMainLooper()).idle();
      js[0] = shadowOf(webView).getLastEvaluatedJavascript();
      return js[0] != null && js[0].contains("\"callbackId\":\"" + id + "\"");
    });
    return new JSONObject(js[0].substring(js[0].indexOf('(') + 1, js[0].lastIndexOf(')')));
  }

  /** Runs the service that the last start asked for, as the system runs it. */
  static ServiceController<SignalWatchService> startedService() {
    Intent intent = shadowOf(app()).getNextStartedService();
    assertTrue(intent != null && SignalWatchService.class.getName().equals(intent.getComponent().getClassName()));
    return Robolectric.buildService(SignalWatchService.class, intent).create().startCommand(0, 1);
  }

  static Notification notification(int id) {
    return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
  }

  /** The posted notification with this title, or null. */
  static Notification alert(String title) {
    return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
      .filter(n -> title.equals(title(n))).findFirst().orElse(null);
  }

  static String title(Notification n) {
    return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  /** Waits, at most 10 s, for a condition that another thread makes true. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }
}
