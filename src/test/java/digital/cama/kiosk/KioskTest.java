package digital.cama.kiosk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Each job of the app, through MainActivity and the bridge that it hands to the page. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
  private final String role = BuildConfig.ROLE;
  private Application app;
  private WebView web;
  private LocalBridge bridge;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (LocalBridge) shadowOf(web).getJavascriptInterface("CamaLocal");
  }

  /** Runs the main looper until the page has been sent a script containing part. */
  private String evaluated(String part) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (js != null && js.contains(part)) return js;
      Thread.sleep(25);
    }
    return null;
  }

  private static String nextStarted(Intent i) {
    return i == null ? null : i.getComponent().getClassName();
  }

  @Test
  public void startLoadsTheSiteWithTheBridgeAndKeepsAlive() {
    assertEquals(BuildConfig.BASE_URL, shadowOf(web).getLastLoadedUrl());
    assertNotNull(bridge);
    assertEquals(KeepAliveService.class.getName(), nextStarted(shadowOf(app).getNextStartedService()));
  }

  @Test
  public void bootReopensTheAppExceptForTheCourier() {
    shadowOf(app).clearNextStartedActivities();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("courier".equals(role) ? null : MainActivity.class.getName(),
        nextStarted(shadowOf(app).getNextStartedActivity()));
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void keepAliveIsForegroundWithItsNotificationAndWakeLock() {
    KeepAliveService s = Robolectric.buildService(KeepAliveService.class).create().get();
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals(KeepAliveService.CHANNEL, n.getChannelId());
    assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    shadowOf(app).clearNextStartedActivities();
    KeepAliveService.tracking = false;
    s.onTaskRemoved(null);
    assertEquals("courier".equals(role) ? null : MainActivity.class.getName(),
        nextStarted(shadowOf(app).getNextStartedActivity()));
    assertEquals("courier".equals(role), shadowOf(s).isStoppedBySelf());
  }

  @Test
  public void deliveryTrackingSendsFixesToThePage() throws Exception {
    if (!"courier".equals(role)) { assertFalse(bridge.trackStart()); return; }
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(app).clearStartedServices();
    assertTrue(bridge.trackStart());
    ServiceController<KeepAliveService> svc = Robolectric
        .buildService(KeepAliveService.class, shadowOf(app).getNextStartedService())
        .create().startCommand(0, 1);
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(44.43); l.setLongitude(26.1); l.setAccuracy(5);
    shadowOf(lm).simulateLocation(l);
    assertEquals("window.__camaLocation&&window.__camaLocation(44.43,26.1,5.0)",
        evaluated("__camaLocation("));

    // Mid-delivery, closing the task reopens the app.
    shadowOf(app).clearNextStartedActivities();
    svc.get().onTaskRemoved(null);
    assertEquals(MainActivity.class.getName(), nextStarted(shadowOf(app).getNextStartedActivity()));

    bridge.trackStop();
    svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertFalse(KeepAliveService.tracking);
  }

  @Test
  public void openExternalStartsAViewInANewTask() {
    shadowOf(app).clearNextStartedActivities();
    bridge.openExternal("http://127.0.0.1/harta");
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("http://127.0.0.1/harta", i.getDataString());
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void orderAlertIsInsistentUntilStopped() {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    bridge.alert("Comanda 12", "2x pizza");
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals(OrderAlert.ORDERS, n.getChannelId());
    assertEquals("Comanda 12", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("2x pizza", n.extras.getString(Notification.EXTRA_TEXT));
    assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    bridge.alertStop();
    assertEquals(0, shadowOf(nm).getAllNotifications().size());
  }

  @Test
  public void counterPrintsToTheConfiguredPrinter() throws Exception {
    RestrictionsManager rm = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
    boolean counter = "counter".equals(role);
    assertEquals("none", bridge.printerStatus());
    assertFalse(bridge.canPrint());
    try (ServerSocket printer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      Bundle b = new Bundle();
      b.putString("printer", "127.0.0.1:" + printer.getLocalPort());
      shadowOf(rm).setApplicationRestrictions(b);
      assertEquals(counter, bridge.canPrint());
      assertEquals("ready", bridge.printerStatus());
      assertEquals(counter, bridge.print("Masa 4\n1x ciorbă"));
      if (!counter) return;
      printer.accept().close();                      // the status check
      try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
        String got = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(got, got.startsWith("\u001b@Masa 4\n1x ciorbă"));
        assertTrue(got.endsWith("\u001dV\u0001"));
      }
    }
    assertEquals("offline", bridge.printerStatus());
    assertFalse(bridge.print("Masa 4"));
  }

  @Test
  public void hubTakesOrdersFromTheLocalNetworkOnly() throws Exception {
    assertFalse(new JSONObject(bridge.startHub("")).getBoolean("hub"));
    JSONObject info = new JSONObject(bridge.startHub("4321"));
    assertEquals(role, info.getString("role"));
    assertEquals(8787, info.getInt("port"));
    assertTrue(info.getBoolean("hub"));
    assertEquals(BuildConfig.VERSION_NAME, info.getString("version"));

    String url = "http://127.0.0.1:8787/orders";
    bridge.request("c1", "POST", url, "{\"masa\":4}", "4321", 3000);
    assertEquals("window.__camaLocal&&window.__camaLocal(\"c1\",200,\"{\\\"id\\\":1}\")", evaluated("\"c1\""));
    assertEquals(1, new JSONObject(bridge.info()).getInt("orders"));
    bridge.request("c2", "GET", url, null, "4321", 3000);
    assertTrue(evaluated("\"c2\"").contains(",200,\"[{\\\"masa\\\":4}]\")"));
    bridge.request("c3", "POST", url, "[4]", "4321", 3000);
    assertTrue(evaluated("\"c3\"").contains(",400,"));
    bridge.request("c4", "GET", url, null, "1111", 3000);
    assertTrue(evaluated("\"c4\"").contains(",401,"));
    bridge.request("c5", "GET", "https://127.0.0.1:8787/orders", null, "4321", 3000);
    assertTrue(evaluated("\"c5\"").contains(",0,\"\")"));
    bridge.request("c6", "GET", "http://example.com/orders", null, "4321", 3000);
    assertTrue(evaluated("\"c6\"").contains(",0,\"\")"));
    bridge.request("c7", "GET", "http://10.example.com:8787/orders", null, "4321", 3000);
    assertTrue(evaluated("\"c7\"").contains(",0,\"\")"));
  }
}
