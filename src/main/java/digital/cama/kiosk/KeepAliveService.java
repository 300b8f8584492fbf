/*
 * Keeps the process alive as a foreground service with an ongoing notification and a partial CPU
 * wake lock, and in courier builds it also listens for location while a delivery runs. Callers use
 * start to bring the service up and track to send TRACK_ON or TRACK_OFF, which onStartCommand
 * routes to startTracking or stopTracking. Each location fix is passed to
 * MainActivity.pushLocation. The static tracking flag is also read by onTaskRemoved to decide
 * whether closing the task stops the service or reopens the activity.
 */
package digital.cama.kiosk;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Serviciul care ține aplicația deschisă.
 *
 * Un ForegroundService cu o notificare permanentă ține procesul în viață
 * cât timp notificarea e afișată.
 *
 * Locația se ascultă DOAR în timpul livrării, la curier: clientul vede
 * unde e curierul. Pornire/oprire: {@link #track}.
 */
public class KeepAliveService extends Service {
  static final String CHANNEL = "keepalive";
  private static final int NOTIF_ID = 4100;
  static final String ACTION_TRACK_ON = "digital.cama.kiosk.TRACK_ON";
  static final String ACTION_TRACK_OFF = "digital.cama.kiosk.TRACK_OFF";

  // Locație: DOAR în curieră și DOAR cât durează o livrare.
  private LocationManager lm;
  /**
   * Static and volatile so it can be read without a service instance; it becomes true only after
   * location updates were requested without an exception.
   */
  static volatile boolean tracking = false;

  private final LocationListener listener = new LocationListener() {
    @Override public void onLocationChanged(Location l) { MainActivity.pushLocation(l); }
    @Override public void onStatusChanged(String p, int st, Bundle b) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
  };

  static boolean isCourier() { return "courier".equals(BuildConfig.ROLE); }

  /** Pornește sau oprește ascultarea locației pentru livrare. */
  static void track(Context c, boolean on) {
    try {
      Intent i = new Intent(c, KeepAliveService.class).setAction(on ? ACTION_TRACK_ON : ACTION_TRACK_OFF);
      // On API 26+ startForegroundService obliges the service to call startForeground soon;
      // onCreate does this through foreground(false) on the first start.
      if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
    } catch (Exception ignored) {}
  }

  static void start(Context c) {
    try {
      Intent i = new Intent(c, KeepAliveService.class);
      if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
      else c.startService(i);
    } catch (Exception ignored) {}
  }

  private PowerManager.WakeLock cpu;

  @Override
  public void onCreate() {
    super.onCreate();
    OrderAlert.createChannels(this);
    // If the notification cannot be posted, the service stops itself before any wake lock is
    // taken.
    if (!foreground(false)) { stopSelf(); return; }
    try {
      // WakeLock PARȚIAL: CPU-ul nu adoarme, ecranul DA.
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cama:counter");
      // Not reference-counted, so the single release in onDestroy frees it however many times it
      // was acquired.
      cpu.setReferenceCounted(false);
      cpu.acquire();
    } catch (Exception ignored) {}
  }

  /**
   * Builds the ongoing notification and enters or re-enters the foreground, with live selecting
   * the delivery text and the location service type. It returns false when startForeground throws,
   * and callers treat that as a reason not to go on.
   */
  private boolean foreground(boolean live) {
    Intent open = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);
    // Non-courier builds always get the orders text whatever live is; a courier gets the delivery
    // text only when live is true.
    String text = !isCourier() ? "Primește comenzile și când tableta e în altă aplicație"
        : live ? "Livrare în curs · clientul vede unde ești"
               : "Primești livrările și când telefonul e în buzunar";
    Notification n = b.setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(text)
        .setContentIntent(pi)
        .setOngoing(true)
        .build();
    try {
      // Pe Android 14+ tipul specialUse, plus location doar în livrare.
      // Pe Android 10–13 tipul location doar dacă asculți efectiv locația.
      if (Build.VERSION.SDK_INT >= 34)
        startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            | (live ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0));
      else if (live && Build.VERSION.SDK_INT >= 29)
        startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else
        startForeground(NOTIF_ID, n);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public int onStartCommand(Intent i, int f, int s) {
    String a = i == null ? null : i.getAction();
    if (ACTION_TRACK_ON.equals(a)) startTracking();
    else if (ACTION_TRACK_OFF.equals(a)) stopTracking();
    // START_STICKY lets the system recreate the service after killing it; that restart passes a
    // null intent, so no tracking action runs.
    return START_STICKY;
  }

  private void startTracking() {
    if (!isCourier()) return;                        // garanția de rol, nu doar UI
    // Either fine or coarse permission is enough; with neither, it returns without touching
    // tracking or the notification.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
    if (!foreground(true)) return;                   // fără serviciu în prim-plan nu pornim
    try {
      if (lm == null) lm = (LocationManager) getSystemService(LOCATION_SERVICE);
      // Clearing first means a repeated TRACK_ON starts from a fresh registration for the same
      // listener.
      lm.removeUpdates(listener);
      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener, Looper.getMainLooper());
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 25, listener, Looper.getMainLooper());
      tracking = true;
    } catch (Exception ignored) {}
  }

  private void stopTracking() {
    // Cleared before removeUpdates so onTaskRemoved sees no delivery even if removal throws.
    tracking = false;
    try { if (lm != null) lm.removeUpdates(listener); } catch (Exception ignored) {}
    foreground(false);                               // înapoi la notificarea fără tip location
  }

  @Override
  public IBinder onBind(Intent i) { return null; }

  /**
   * Curierul fără livrare activă oprește serviciul când fereastra e închisă;
   * altfel activitatea e readusă.
   */
  @Override
  public void onTaskRemoved(Intent root) {
    // A courier with no delivery running stops the service and is not reopened; a courier
    // mid-delivery, or any other role, gets MainActivity started again.
    if (isCourier() && !tracking) { stopSelf(); super.onTaskRemoved(root); return; }
    try {
      Intent i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    } catch (Exception ignored) {}
    super.onTaskRemoved(root);
  }

  @Override
  public void onDestroy() {
    try { if (lm != null) lm.removeUpdates(listener); } catch (Exception ignored) {}
    // The isHeld check covers the case where onCreate never acquired the lock.
    try { if (cpu != null && cpu.isHeld()) cpu.release(); } catch (Exception ignored) {}
    super.onDestroy();
  }
}
