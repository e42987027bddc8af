/*
 * Bridges the web layer to a background signal watcher and to the device's notification settings.
 * start and stop write the watcher's configuration into the SharedPreferences file that
 * SignalWatchService reads, then start or stop that service. The status methods report two
 * separate checks: whether app notifications are switched on overall, and whether the runtime
 * notification permission is held. When notifications are off, the request method does not show a
 * permission dialog; it sends the user to a system settings screen instead, trying several intents
 * in turn.
 */
package com.evtatia.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "SignalWatch",
  permissions = {
    @Permission(
      alias = SignalWatchPlugin.NOTIFICATION_ALIAS,
      strings = {Manifest.permission.POST_NOTIFICATIONS}
    )
  }
)
public class SignalWatchPlugin extends Plugin {
  private static final String TAG = "SignalWatch";
  // Links the permission entry in the class annotation to the getPermissionState lookup in
  // buildStatus; both must use the same alias string.
  static final String NOTIFICATION_ALIAS = "postNotifications";

  @PluginMethod
  public void start(PluginCall call) {
    // Missing keys fall back to these defaults, but an explicit JS null can still arrive, so both
    // values are checked again before they are stored.
    String apiBase = call.getString("apiBase", "");
    String exchange = call.getString("exchange", "binance");
    String token = call.getString("token", "");
    if (apiBase == null || apiBase.isEmpty()) {
      call.reject("缺少 API 地址");
      return;
    }
    Context ctx = getContext();
    SharedPreferences prefs = SignalWatchService.prefs(ctx);
    // The service reads these keys on every poll, so a second start call with new values takes
    // effect on the next poll. Trailing slashes are stripped so the service can append
    // "/api/inbox" directly, for example "base//" becomes "base".
    prefs
      .edit()
      .putBoolean("enabled", true)
      .putString("apiBase", apiBase.replaceAll("/+$", ""))
      .putString("exchange", exchange == null || exchange.isEmpty() ? "binance" : exchange)
      .putString("token", token == null ? "" : token)
      .apply();
    // The prefs are written first so the service already sees enabled=true and the token when it
    // begins polling.
    SignalWatchService.start(ctx);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Context ctx = getContext();
    SharedPreferences prefs = SignalWatchService.prefs(ctx);
    // Setting enabled=false stops onTaskRemoved from relaunching the service. Clearing the token
    // means any restarted poll stops at the not-logged-in branch without sending a request.
    prefs.edit().putBoolean("enabled", false).putString("token", "").apply();
    ctx.stopService(new Intent(ctx, SignalWatchService.class));
    call.resolve();
  }

  @PluginMethod
  public void getNotificationStatus(PluginCall call) {
    JSObject out = buildStatus();
    Log.i(TAG, "getNotificationStatus enabled=" + out.getBool("enabled")
      + " runtime=" + out.getBool("runtimeGranted")
      + " display=" + out.getString("display"));
    call.resolve(out);
  }

  @PluginMethod
  public void requestNotificationPermission(PluginCall call) {
    Log.i(TAG, "requestNotificationPermission");
    // 已开系统通知：直接返回当前状态，不再打开设置
    if (areAppNotificationsEnabled()) {
      // Returns the plain status map, without the openedSettings key that the settings path adds
      // below.
      call.resolve(buildStatus());
      return;
    }
    boolean opened = openSettingsInternal();
    JSObject out = buildStatus();
    // openedSettings only says whether a settings screen was launched; the status is read at once,
    // so it still shows notifications as off.
    out.put("openedSettings", opened);
    call.resolve(out);
  }

  @PermissionCallback
  private void notificationPermCallback(PluginCall call) {
    call.resolve(buildStatus());
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    Log.i(TAG, "openNotificationSettings called");
    boolean opened = openSettingsInternal();
    if (opened) {
      JSObject r = new JSObject();
      r.put("opened", true);
      call.resolve(r);
    } else {
      call.reject("无法打开通知设置");
    }
  }

  // Tries the candidate intents in order and returns true on the first one that launches without
  // throwing. Failures such as a missing settings activity are logged and the loop moves on. It
  // returns false when there is no context or every candidate throws; the last exception is
  // logged.
  private boolean openSettingsInternal() {
    Context ctx = getContext();
    if (ctx == null) {
      Log.e(TAG, "openSettings: context null");
      return false;
    }
    Exception last = null;
    Intent[] intents = new Intent[] {
      appNotificationSettingsIntent(ctx),
      appDetailsIntent(ctx),
      honorNotificationIntent(ctx)
    };
    for (Intent i : intents) {
      if (i == null) continue;
      try {
        // Needed when the fallback path starts the activity from a plain Context instead of an
        // Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getActivity() != null) {
          getActivity().startActivity(i);
        } else {
          ctx.startActivity(i);
        }
        Log.i(TAG, "opened settings via " + i.getAction());
        // The hint toast runs on the UI thread and only when an Activity is attached. Any error it
        // raises is swallowed so that it cannot turn a successful launch into a failure.
        try {
          Context app = ctx.getApplicationContext();
          if (getActivity() != null) {
            getActivity().runOnUiThread(() ->
              Toast.makeText(app, "请打开 EVTATIA 通知开关", Toast.LENGTH_SHORT).show()
            );
          }
        } catch (Exception ignore) {
        }
        return true;
      } catch (Exception e) {
        last = e;
        Log.w(TAG, "intent failed " + i.getAction() + ": " + e.getMessage());
      }
    }
    Log.e(TAG, "all settings intents failed", last);
    return false;
  }

  // On Android 8.0 and later this opens the app's own notification page. On older versions it
  // opens the app details page.
  private static Intent appNotificationSettingsIntent(Context ctx) {
    Intent i = new Intent();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
      // Besides the platform extra, the package and uid are also passed under plain "app_package"
      // and "app_uid" keys.
      i.putExtra("app_package", ctx.getPackageName());
      i.putExtra("app_uid", ctx.getApplicationInfo().uid);
    } else {
      i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.setData(Uri.parse("package:" + ctx.getPackageName()));
    }
    return i;
  }

  // General app details page, reached through a package: URI; used when the notification page
  // cannot be opened.
  private static Intent appDetailsIntent(Context ctx) {
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    i.setData(Uri.parse("package:" + ctx.getPackageName()));
    return i;
  }

  private static Intent honorNotificationIntent(Context ctx) {
    // 荣耀 MagicOS 部分版本
    Intent i = new Intent();
    i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
    i.putExtra("android.provider.extra.APP_PACKAGE", ctx.getPackageName());
    i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
    i.putExtra("app_package", ctx.getPackageName());
    i.putExtra("app_uid", ctx.getApplicationInfo().uid);
    return i;
  }

  // display is "granted" when notifications are on. On Android 13 and later, when they are off and
  // the runtime permission is missing, Capacitor's state decides: DENIED gives "denied" and any
  // other state, such as a prompt not yet shown, gives "default". Every other off case gives
  // "denied". Example: API 33, notifications off, permission never asked, so display is "default".
  private JSObject buildStatus() {
    boolean granted = areAppNotificationsEnabled();
    boolean runtime = isRuntimePermissionGranted();
    String display;
    if (granted) {
      display = "granted";
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !runtime) {
        PermissionState s = getPermissionState(NOTIFICATION_ALIAS);
        display = s == PermissionState.DENIED ? "denied" : "default";
      } else {
        display = "denied";
      }
    }
    JSObject out = new JSObject();
    out.put("display", display);
    out.put("enabled", granted);
    out.put("runtimeGranted", runtime);
    return out;
  }

  private boolean areAppNotificationsEnabled() {
    Context ctx = getContext();
    if (ctx == null) return false;
    // NotificationManager.areNotificationsEnabled exists only from API 24, so older systems are
    // reported as enabled.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return true;
    NotificationManager nm =
      (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    return nm != null && nm.areNotificationsEnabled();
  }

  private boolean isRuntimePermissionGranted() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33; below that it is treated as
    // granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    Context ctx = getContext();
    if (ctx == null) return false;
    return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
      == PackageManager.PERMISSION_GRANTED;
  }
}
