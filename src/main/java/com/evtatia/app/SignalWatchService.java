/*
 * Runs as a foreground service that polls an inbox endpoint, first 2 s after it starts and then 60
 * s after each poll finishes. Each returned item is posted as a high-importance notification, and
 * a "since" cursor is kept in the shared prefs. apiBase, exchange and token come from the prefs
 * that SignalWatchPlugin writes, and they are read again on every poll. A silent ongoing
 * notification shows the current state, such as an error, not configured, logged out or watching.
 * The polling flag stops late updates to it after onDestroy. All polls run on one scheduler
 * thread, so they never overlap.
 */
package com.evtatia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** 前台服务：App 切后台 / 锁屏后仍轮询信箱并推送交易信号。 */
public class SignalWatchService extends Service {
  private static final String TAG = "SignalWatch";
  public static final String PREFS = "evtatia_watch";
  private static final String CHANNEL_WATCH = "evtatia_watch";
  private static final String CHANNEL_ALERT = "evtatia_alerts";
  /**
   * Alert notifications get ids from 1000 upward, computed in poll, so they never collide with
   * these two fixed ids.
   */
  private static final int ONGOING_ID = 42;
  private static final int WELCOME_ID = 41;

  /**
   * A single thread means one poll must finish before the next can start, and the prefs cursor is
   * updated without races.
   */
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  private ScheduledFuture<?> future;
  /**
   * Written on the main thread in onStartCommand and onDestroy and read on the scheduler thread in
   * updateOngoing, hence volatile.
   */
  private volatile boolean polling;

  public static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static boolean isEnabled(Context c) {
    return prefs(c).getBoolean("enabled", false);
  }

  /**
   * From Android 8.0 a background start must use startForegroundService, and the service must then
   * call startForeground soon after. onStartCommand does that on every start.
   */
  public static void start(Context c) {
    Intent i = new Intent(c, SignalWatchService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      c.startForegroundService(i);
    } else {
      c.startService(i);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The channels must exist before onStartCommand posts the ongoing notice on CHANNEL_WATCH.
    ensureChannels();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification n = ongoing("信号监控中", "划掉界面也会提醒");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Android 10 and later takes a foreground service type; dataSync is used here.
      startForeground(ONGOING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(ONGOING_ID, n);
    }
    welcomeOnce();
    // Repeated start commands, for example from the plugin or from onTaskRemoved, reach this
    // method again. The flag keeps a second schedule from being added.
    if (!polling) {
      polling = true;
      future = scheduler.scheduleWithFixedDelay(this::pollSafe, 2, 60, TimeUnit.SECONDS);
    }
    // Asks the system to recreate the service after it is killed. The recreated instance begins
    // polling again with whatever is in the prefs.
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // 若仍开启监控，则立即重新拉起服务。
    if (isEnabled(this)) {
      // Checks the persisted flag, so after stop() a swipe-away does not relaunch the service.
      start(this);
    }
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    polling = false;
    // cancel(true) interrupts the poll thread, but a request in progress may still finish; with
    // polling false it then leaves the ongoing notice alone.
    if (future != null) future.cancel(true);
    scheduler.shutdownNow();
    super.onDestroy();
  }

  private void welcomeOnce() {
    SharedPreferences p = prefs(this);
    // The flag is kept in prefs and never reset, including by stop(), so the welcome appears only
    // once per install and data set.
    if (p.getBoolean("welcomed", false)) return;
    notifyAlert(WELCOME_ID, "EVTATIA 通知已开", "后台监控中。有强买、清仓、止损时会再提醒，不必一直开着 App。", null);
    p.edit().putBoolean("welcomed", true).apply();
  }

  /**
   * Catching here keeps the schedule alive, because a task started with scheduleWithFixedDelay
   * stops repeating once it throws. Network and parse errors only change the ongoing text.
   */
  private void pollSafe() {
    try {
      poll();
    } catch (Exception e) {
      Log.w(TAG, "poll failed", e);
      updateOngoing("暂时连不上服务器", "请确认手机能访问后端");
    }
  }

  private void poll() throws Exception {
    SharedPreferences p = prefs(this);
    String apiBase = p.getString("apiBase", "");
    String exchange = p.getString("exchange", "binance");
    // The config branches return before any request is made, so the since cursor stays where it
    // was.
    if (apiBase == null || apiBase.isEmpty()) {
      updateOngoing("未配置服务器地址", "重新打包前先填 VITE_API_BASE");
      return;
    }
    String token = p.getString("token", "");
    if (token == null || token.isEmpty()) {
      updateOngoing("未登录", "打开 App 登录后才会推送提醒");
      return;
    }
    long sincePref = p.getLong("since", 0L);
    long since = sincePref;
    // With no cursor stored yet, the request looks back 30 minutes: 30 × 60 × 1000 = 1,800,000 ms
    // before the device's clock.
    if (since == 0L) since = System.currentTimeMillis() - 30 * 60 * 1000L;

    // The exchange is URL-encoded; since is a plain millisecond number.
    String url = apiBase.replaceAll("/+$", "")
      + "/api/inbox?exchange=" + URLEncoder.encode(exchange == null ? "binance" : exchange, "UTF-8")
      + "&since=" + since;

    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    // Connect and read are each limited to 12,000 ms. Timing out throws, and pollSafe reports that
    // the server cannot be reached.
    conn.setConnectTimeout(12000);
    conn.setReadTimeout(12000);
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("User-Agent", "EVTATIA-Watch");
    conn.setRequestProperty("Authorization", "Bearer " + token);
    int code;
    String body;
    try {
      code = conn.getResponseCode();
      // For non-2xx responses the error stream is read instead, and readAll returns "" when that
      // stream is null.
      InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
      body = readAll(in);
    } finally {
      conn.disconnect();
    }
    // A 401 only changes the notice and keeps the cursor; it does not throw. Any other non-2xx
    // status throws and takes the pollSafe path.
    if (code == 401) {
      updateOngoing("登录已失效", "打开 App 重新登录后会继续提醒");
      return;
    }
    if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);

    JSONObject json = new JSONObject(body);
    // The server's "now" is preferred so that the cursor follows server time; the device clock is
    // used only when the field is missing.
    long now = json.optLong("now", System.currentTimeMillis());
    JSONArray items = json.optJSONArray("items");
    // 首次轮询时游标从服务器当前时间开始
    long maxAt = sincePref == 0L ? now : sincePref;
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject it = items.optJSONObject(i);
        if (it == null) continue;
        String title = it.optString("title", "EVTATIA");
        String text = it.optString("body", "");
        String id = it.optString("id", title);
        String symbol = it.optString("symbol", "");
        long at = it.optLong("at", now);
        // floorMod keeps negative hashes in range, so ids fall in 1000..80999. Example:
        // "abc".hashCode() is 96354, floorMod gives 16354, and the id is 17354. Repeating an id
        // replaces its notification, and a missing id falls back to the title.
        int nid = Math.floorMod(id.hashCode(), 80000) + 1000;
        notifyAlert(nid, title, text, symbol);
        // The cursor becomes the newest item time seen. Example: stored 1000, items at 1500 and
        // 1200, now 2000, so since becomes 1500.
        if (at > maxAt) maxAt = at;
      }
    }
    // With no items, the cursor advances to the server's now so the next request does not scan the
    // same window again.
    if (items == null || items.length() == 0) maxAt = Math.max(maxAt, now);
    p.edit().putLong("since", maxAt).apply();
    updateOngoing("信号监控中", "划掉界面也会提醒");
  }

  private static String readAll(InputStream in) throws Exception {
    // Lines are concatenated without separators, which is harmless for a JSON body.
    if (in == null) return "";
    StringBuilder sb = new StringBuilder();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = br.readLine()) != null) sb.append(line);
    }
    return sb.toString();
  }

  private void ensureChannels() {
    // Channels exist only from Android 8.0. The watch channel is low importance and the alert
    // channel is high importance with vibration.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;
    NotificationChannel watch =
      new NotificationChannel(CHANNEL_WATCH, "信号监控", NotificationManager.IMPORTANCE_LOW);
    watch.setDescription("保持后台拉取交易信号");
    watch.setShowBadge(false);
    nm.createNotificationChannel(watch);
    NotificationChannel alert =
      new NotificationChannel(CHANNEL_ALERT, "交易信号", NotificationManager.IMPORTANCE_HIGH);
    alert.setDescription("强买、清仓、止损、锁利等提醒");
    alert.enableVibration(true);
    nm.createNotificationChannel(alert);
  }

  private void notifyAlert(int id, String title, String text, String symbol) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Auto-cancel removes the alert once it is tapped. The id is also the PendingIntent request
    // code, so each alert gets its own tap intent.
    NotificationCompat.Builder b = baseBuilder(CHANNEL_ALERT, title, text, symbol, id)
      .setAutoCancel(true);
    nm.notify(id, b.build());
  }

  /**
   * Silent, so replacing the notice after every poll does not make a sound. It shares ONGOING_ID
   * with startForeground, so each update replaces the foreground notice in place.
   */
  private Notification ongoing(String title, String text) {
    return baseBuilder(CHANNEL_WATCH, title, text, null, ONGOING_ID)
      .setOngoing(true)
      .setSilent(true)
      .build();
  }

  private void updateOngoing(String title, String text) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    // When polling is false, the service is being destroyed, so late updates are dropped.
    if (nm != null && polling) nm.notify(ONGOING_ID, ongoing(title, text));
  }

  private NotificationCompat.Builder baseBuilder(
    String channel,
    String title,
    String text,
    String symbol,
    int requestCode
  ) {
    // getIdentifier returns 0 when the drawable is not in the package, and the code then falls
    // back to a system icon.
    int icon = getResources().getIdentifier("ic_stat_evtatia", "drawable", getPackageName());
    if (icon == 0) icon = android.R.drawable.ic_dialog_info;

    Intent openApp = new Intent(this, MainActivity.class);
    openApp.setAction(Intent.ACTION_VIEW);
    openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    String sym = symbol == null ? "" : symbol.trim();
    if (!sym.isEmpty() && !"PACK".equalsIgnoreCase(sym)) {
      openApp.setData(Uri.parse("com.evtatia.app://open?symbol=" + Uri.encode(sym)));
      openApp.putExtra("symbol", sym);
    } else {
      openApp.setData(Uri.parse("com.evtatia.app://open"));
    }
    // FLAG_IMMUTABLE meets the Android 12 requirement to declare mutability. FLAG_UPDATE_CURRENT
    // replaces the extras of an existing matching PendingIntent.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pi = PendingIntent.getActivity(this, requestCode, openApp, flags);

    return new NotificationCompat.Builder(this, channel)
      .setSmallIcon(icon)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setColor(0xFFF0B90B)
      .setContentIntent(pi)
      .setPriority(NotificationCompat.PRIORITY_HIGH);
  }
}
