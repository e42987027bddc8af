package com.evtatia.app;

import static com.evtatia.app.Harness.alert;
import static com.evtatia.app.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evtatia.backend.InboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** SignalWatchService as the plugin's start starts it, polling the inbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignalWatchServiceTest {
  private InboxServer inbox;
  private MainActivity activity;
  private ServiceController<SignalWatchService> service;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    inbox = new InboxServer(0, "t");
    activity = Harness.launch();
    prefs = SignalWatchService.prefs(activity);
  }

  @After
  public void tearDown() {
    if (service != null) service.destroy();
    inbox.stop();
  }

  /** SignalWatch.start, then the service that it started; a running one is destroyed first. */
  private void watch(String exchange, String token) throws Exception {
    if (service != null) service.destroy();
    Harness.call(activity, "start", "{\"apiBase\":\"http://127.0.0.1:" + inbox.port()
      + "\",\"exchange\":\"" + exchange + "\",\"token\":\"" + token + "\"}");
    service = Harness.startedService();
  }

  private void awaitOngoing(String title) throws InterruptedException {
    await(() -> title.equals(Harness.title(Harness.notification(42))));
  }

  @Test
  public void serviceStartShowsTheForegroundNoticeAndWelcomesOnce() throws Exception {
    watch("binance", "t");
    assertEquals("信号监控中", Harness.title(Harness.notification(42)));
    assertEquals("EVTATIA 通知已开", Harness.title(Harness.notification(41)));
    activity.getSystemService(NotificationManager.class).cancel(41);
    watch("binance", "t");
    assertNull(Harness.notification(41));
  }

  @Test
  public void pollShowsItsExchangeOnlyAndMovesTheCursor() throws Exception {
    long first = inbox.add("binance", "b1", "清仓 ETHUSDT", "止盈", "ETHUSDT");
    inbox.add("okx", "o1", "强买 SOLUSDT", "别的交易所", "SOLUSDT");
    watch("binance", "t");
    await(() -> prefs.getLong("since", 0) != 0);
    assertEquals("止盈", alert("清仓 ETHUSDT").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNull(alert("强买 SOLUSDT"));
    // The first poll runs 2 s after the start: the cursor is the server's time, not the item's.
    long since = prefs.getLong("since", 0);
    assertTrue(since > first + 1000);

    long later = inbox.add("binance", "b2", "止损 BTCUSDT", "跌破", "BTCUSDT");
    watch("binance", "t");
    await(() -> prefs.getLong("since", 0) != since);
    assertEquals(later, prefs.getLong("since", 0));
    assertTrue(alert("止损 BTCUSDT") != null);
  }

  @Test
  public void pollNoticesLeaveTheCursor() throws Exception {
    watch("binance", "wrong");
    awaitOngoing("登录已失效");
    assertEquals(0, prefs.getLong("since", 0));

    inbox.stop();
    watch("binance", "t");
    awaitOngoing("暂时连不上服务器");
    // With the server down, a request would show the notice above: 未登录 means it asked nothing.
    watch("binance", "");
    awaitOngoing("未登录");

    service.destroy();
    prefs.edit().remove("apiBase").commit();
    SignalWatchService.start(activity);
    service = Harness.startedService();
    awaitOngoing("未配置服务器地址");
    assertEquals(0, prefs.getLong("since", 0));
  }

  @Test
  public void tappingAnAlertOpensMainActivityOnItsSymbol() throws Exception {
    inbox.add("binance", "b1", "强买 BTCUSDT", "突破", "BTCUSDT");
    inbox.add("binance", "p1", "组合信号", "今日汇总", "PACK");
    watch("binance", "t");
    await(() -> alert("组合信号") != null);

    alert("强买 BTCUSDT").contentIntent.send();
    Intent opened = shadowOf(Harness.app()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("com.evtatia.app://open?symbol=BTCUSDT", opened.getDataString());
    assertEquals("BTCUSDT", opened.getStringExtra("symbol"));

    alert("组合信号").contentIntent.send();
    opened = shadowOf(Harness.app()).getNextStartedActivity();
    assertEquals("com.evtatia.app://open", opened.getDataString());
    assertFalse(opened.hasExtra("symbol"));
  }

  @Test
  public void removingTheTaskStartsTheServiceAgainOnlyWhileWatching() throws Exception {
    watch("binance", "t");
    service.get().onTaskRemoved(null);
    Intent again = shadowOf(Harness.app()).getNextStartedService();
    assertEquals(SignalWatchService.class.getName(), again.getComponent().getClassName());

    Harness.call(activity, "stop", "{}");
    service.get().onTaskRemoved(null);
    assertNull(shadowOf(Harness.app()).getNextStartedService());
  }
}
