/*
 * Notification channels and the order alert: an insistent notification on the orders channel,
 * whose sound repeats until the page stops it or a new alert replaces it.
 */
package digital.cama.kiosk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Alerta de comandă nouă. */
public final class OrderAlert {
  static final String ORDERS = "orders";
  private static final int NOTIF_ID = 4200;
  private static OrderAlert instance;

  private final Context ctx;
  private final NotificationManager nm;

  private OrderAlert(Context app) {
    ctx = app;
    nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    createChannels(app);
  }

  /** One alert for the application: a new application context gets a new one. */
  static synchronized OrderAlert get(Context c) {
    Context app = c.getApplicationContext();
    if (instance == null || instance.ctx != app) instance = new OrderAlert(app);
    return instance;
  }

  /** Canalul discret al serviciului și canalul sonor al comenzilor. */
  static void createChannels(Context c) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.createNotificationChannel(new NotificationChannel(KeepAliveService.CHANNEL,
        c.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    nm.createNotificationChannel(new NotificationChannel(ORDERS, "Comenzi",
        NotificationManager.IMPORTANCE_HIGH));
  }

  void start(String title, String body) {
    Intent open = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(ctx, ORDERS)
        : new Notification.Builder(ctx);
    Notification n = b.setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setContentIntent(pi)
        .setDefaults(Notification.DEFAULT_ALL)
        .setAutoCancel(true)
        .build();
    // Sunetul se repetă până la stop().
    n.flags |= Notification.FLAG_INSISTENT;
    nm.notify(NOTIF_ID, n);
  }

  void stop() {
    nm.cancel(NOTIF_ID);
  }
}
