/*
 * The app's start: one full-screen WebView that shows BASE_URL with LocalBridge as the CamaLocal
 * interface, starts KeepAliveService, asks for the permissions that the jobs need, and passes
 * each location fix on to the page through pushLocation.
 */
package digital.cama.kiosk;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/** Ecranul aplicației: site-ul în WebView, cu podul local. */
public class MainActivity extends Activity {
  // The WebView of the activity that is up; null when none is.
  private static volatile WebView current;
  private WebView web;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    // Linkurile site-ului rămân în aplicație; cele externe trec prin openExternal.
    web.setWebViewClient(new WebViewClient());
    web.addJavascriptInterface(new LocalBridge(this, web), "CamaLocal");
    setContentView(web);
    current = web;
    web.loadUrl(BuildConfig.BASE_URL);
    KeepAliveService.start(this);

    List<String> need = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);
    if (KeepAliveService.isCourier()) {
      need.add(Manifest.permission.ACCESS_FINE_LOCATION);
      need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 1);
  }

  @Override
  protected void onDestroy() {
    if (current == web) current = null;
    web.destroy();
    super.onDestroy();
  }

  /** Trimite locația curierului paginii, dacă ecranul e deschis. */
  static void pushLocation(Location l) {
    final WebView w = current;
    if (w == null) return;
    final String js = "window.__camaLocation&&window.__camaLocation("
        + l.getLatitude() + "," + l.getLongitude() + "," + l.getAccuracy() + ")";
    w.post(() -> {
      try { w.evaluateJavascript(js, null); } catch (Exception ignored) {}
    });
  }
}
