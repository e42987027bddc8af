package com.evtatia.app;

import static com.evtatia.app.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.evtatia.backend.InboxServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The app's start: launch, SignalWatch.start against the inbox stand-in, a signal arrives as an alert. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void signalPutIntoTheInboxArrivesAsAnAlert() throws Exception {
    InboxServer inbox = new InboxServer(0, "t");
    MainActivity activity = Harness.launch();
    assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());

    JSONObject answer = Harness.call(activity, "start", "{\"apiBase\":\"http://127.0.0.1:" + inbox.port()
      + "/\",\"exchange\":\"okx\",\"token\":\"t\"}");
    assertTrue(answer.getBoolean("success"));
    inbox.add("okx", "s1", "强买 BTCUSDT", "价格 65000", "BTCUSDT");
    ServiceController<SignalWatchService> service = Harness.startedService();
    assertEquals("信号监控中", Harness.title(Harness.notification(42)));

    await(() -> Harness.alert("强买 BTCUSDT") != null);
    Notification alert = Harness.alert("强买 BTCUSDT");
    String text = alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    System.out.println("alert posted: " + Harness.title(alert) + " / " + text);
    assertEquals("价格 65000", text);
    service.destroy();
    inbox.stop();
  }
}
