/*
 * Relaunches MainActivity after a device boot, a quick-boot power-on or an update of this app's
 * own package, except in courier builds.
 */
package digital.cama.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Boot/App-update → redeschide aplicația (în afară de curier). */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context c, Intent i) {
    // A null intent becomes "" and a null action becomes "null", which match none of the three
    // actions, so the receiver returns early.
    String a = i == null ? "" : String.valueOf(i.getAction());
    if (!(Intent.ACTION_BOOT_COMPLETED.equals(a)
        || a.endsWith("QUICKBOOT_POWERON")
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a))) return;
    if (KeepAliveService.isCourier()) return;   // curierul nu se redeschide singur
    try {
      Intent m = new Intent(c, MainActivity.class);
      m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      c.startActivity(m);
    } catch (Exception ignored) {}
  }
}
