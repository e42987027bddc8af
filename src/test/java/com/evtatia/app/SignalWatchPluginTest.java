package com.evtatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SignalWatch's methods, posted to androidBridge of a launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignalWatchPluginTest {
  private MainActivity activity;

  @Before
  public void launch() {
    activity = Harness.launch();
  }

  private JSONObject call(String method, String options) throws Exception {
    return Harness.call(activity, method, options);
  }

  private static String serviceClass(Intent intent) {
    return intent == null ? null : intent.getComponent().getClassName();
  }

  private void notificationsEnabled(boolean on) {
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(on);
  }

  @Test
  public void startSavesTheSettingsAndStartsTheService() throws Exception {
    assertTrue(call("start", "{\"apiBase\":\"http://127.0.0.1:9//\",\"token\":\"t\"}").getBoolean("success"));
    SharedPreferences p = SignalWatchService.prefs(activity);
    assertTrue(p.getBoolean("enabled", false));
    assertEquals("http://127.0.0.1:9", p.getString("apiBase", null));
    assertEquals("binance", p.getString("exchange", null));
    assertEquals("t", p.getString("token", null));
    assertEquals(SignalWatchService.class.getName(), serviceClass(shadowOf(Harness.app()).getNextStartedService()));
  }

  @Test
  public void startWithoutApiBaseIsRejectedAndStartsNothing() throws Exception {
    JSONObject answer = call("start", "{\"apiBase\":\"\",\"token\":\"t\"}");
    assertFalse(answer.getBoolean("success"));
    assertEquals("缺少 API 地址", answer.getJSONObject("error").getString("message"));
    assertFalse(SignalWatchService.isEnabled(activity));
    assertNull(shadowOf(Harness.app()).getNextStartedService());
  }

  @Test
  public void stopClearsTheTokenAndTheFlagAndStopsTheService() throws Exception {
    call("start", "{\"apiBase\":\"http://127.0.0.1:9\",\"token\":\"t\"}");
    assertTrue(call("stop", "{}").getBoolean("success"));
    assertFalse(SignalWatchService.isEnabled(activity));
    assertEquals("", SignalWatchService.prefs(activity).getString("token", null));
    assertEquals(SignalWatchService.class.getName(), serviceClass(shadowOf(Harness.app()).getNextStoppedService()));
  }

  @Test
  public void notificationStatusFoldsTheSwitchAndTheRuntimePermission() throws Exception {
    JSONObject on = call("getNotificationStatus", "{}").getJSONObject("data");
    assertEquals("granted", on.getString("display"));
    assertTrue(on.getBoolean("enabled"));
    assertFalse(on.getBoolean("runtimeGranted"));

    notificationsEnabled(false);
    assertEquals("default", call("getNotificationStatus", "{}").getJSONObject("data").getString("display"));
    // Capacitor keeps a "never ask again" answer in its own preferences.
    activity.getSharedPreferences("PluginPermStates", 0).edit()
      .putString("android.permission.POST_NOTIFICATIONS", "denied").commit();
    assertEquals("denied", call("getNotificationStatus", "{}").getJSONObject("data").getString("display"));
  }

  @Test
  public void requestNotificationPermissionOpensSettingsOnlyWhenOff() throws Exception {
    JSONObject on = call("requestNotificationPermission", "{}").getJSONObject("data");
    assertEquals("granted", on.getString("display"));
    assertFalse(on.has("openedSettings"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    notificationsEnabled(false);
    JSONObject off = call("requestNotificationPermission", "{}").getJSONObject("data");
    assertTrue(off.getBoolean("openedSettings"));
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void openNotificationSettingsOpensTheScreenOrRejects() throws Exception {
    JSONObject answer = call("openNotificationSettings", "{}");
    assertTrue(answer.getJSONObject("data").getBoolean("opened"));
    Intent screen = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, screen.getAction());
    assertEquals("com.evtatia.app", screen.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    // No settings app resolves any of the screens tried: every start fails.
    shadowOf(Harness.app()).checkActivities(true);
    JSONObject rejected = call("openNotificationSettings", "{}");
    assertFalse(rejected.getBoolean("success"));
    assertEquals("无法打开通知设置", rejected.getJSONObject("error").getString("message"));
  }
}
