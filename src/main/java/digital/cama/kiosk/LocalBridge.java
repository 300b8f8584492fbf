/*
 * Exposes native functions to the page inside a WebView: printing and printer status, device and
 * hub info, order alerts, courier location tracking, opening external links, starting the local
 * hub, and HTTP requests limited to private IPv4 hosts. Role-bound methods return false or do
 * nothing when BuildConfig.ROLE does not match. JavascriptInterface calls arrive off the UI
 * thread, so request runs on a three-thread pool and reports back by evaluating window.__camaLocal
 * on the WebView's thread.
 */
package digital.cama.kiosk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Podul JS → nativ pentru WebView. Metodele legate de rol verifică
 * BuildConfig.ROLE:
 *   - counter: printare termică
 *   - courier: serviciul de locație din timpul livrării
 *
 * Podul expune doar primitivele locale; site-ul decide tot restul.
 */
public final class LocalBridge {
  private final Context ctx;
  private final WebView web;
  private final ExecutorService pool = Executors.newFixedThreadPool(3);

  LocalBridge(Context ctx, WebView web) {
    // Only the application context is kept, which is why openExternal must add
    // FLAG_ACTIVITY_NEW_TASK.
    this.ctx = ctx.getApplicationContext();
    this.web = web;
    // Counter: inițializează imprimanta la pornire.
    if ("counter".equals(BuildConfig.ROLE))
      ReceiptPrinter.get(this.ctx);
  }

  // ── Imprimare (counter) ──
  @JavascriptInterface public boolean canPrint() {
    // Needs both the counter role and the printer's available(); other roles get false without the
    // printer being asked.
    return "counter".equals(BuildConfig.ROLE) && ReceiptPrinter.get(ctx).available();
  }
  @JavascriptInterface public String printerStatus() {
    return ReceiptPrinter.get(ctx).status();
  }
  @JavascriptInterface public boolean print(String text) {
    if (!"counter".equals(BuildConfig.ROLE)) return false;
    return ReceiptPrinter.get(ctx).print(text);
  }

  // ── Identitate + hub ──
  @JavascriptInterface public String info() {
    try {
      LocalHub h = LocalHub.get(ctx);
      // Port is the hub's fixed PORT, not read from the running server; any exception while
      // building the JSON yields "{}".
      return new JSONObject()
          .put("role", BuildConfig.ROLE)
          .put("ip", LocalHub.localIp())
          .put("port", LocalHub.PORT)
          .put("hub", h.running())
          .put("orders", h.count())
          .put("version", BuildConfig.VERSION_NAME)
          .toString();
    } catch (Exception e) { return "{}"; }
  }

  /** Pornește alerta de comandă. */
  @JavascriptInterface public void alert(String title, String body) {
    OrderAlert.get(ctx).start(title, body);
  }
  @JavascriptInterface public void alertStop() {
    OrderAlert.get(ctx).stop();
  }

  /** Pornește/oprește serviciul de LOCAȚIE din timpul livrării (doar curier). */
  @JavascriptInterface public boolean trackStart() {
    if (!"courier".equals(BuildConfig.ROLE)) return false;
    // True only means the intent was sent; the service can still decline if permission or the
    // foreground start fails.
    KeepAliveService.track(ctx, true);
    return true;
  }
  @JavascriptInterface public void trackStop() {
    if ("courier".equals(BuildConfig.ROLE)) KeepAliveService.track(ctx, false);
  }

  /** Deschide o adresă într-o aplicație externă. */
  @JavascriptInterface public void openExternal(String url) {
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(i);
    } catch (Exception ignored) {}
  }

  /** Pornește hub-ul local și întoarce starea curentă. */
  @JavascriptInterface public String startHub(String passcode) {
    LocalHub.get(ctx).start(passcode);
    // Returns the same JSON as info(), so the page can see whether the hub now reports running.
    return info();
  }

  /**
   * Cerere HTTP spre rețeaua locală (hub); orice altă adresă e refuzată.
   * Rezultatul ajunge în window.__camaLocal(callbackId, status, body).
   */
  @JavascriptInterface
  public void request(final String callbackId, final String method,
                      final String urlStr, final String body,
                      final String camaKey, final int timeoutMs) {
    pool.execute(() -> {
      int status = 0;
      String out = "";
      HttpURLConnection c = null;
      try {
        Uri u = Uri.parse(urlStr);
        // Only plain http to a host passing isLocal is allowed; https, other schemes or public
        // hosts throw and end as status 0.
        if (!"http".equals(u.getScheme()) || !isLocal(u.getHost()))
          throw new IllegalArgumentException("adresă");
        c = (HttpURLConnection) new URL(urlStr).openConnection();
        // Clamped to 500..10000 ms: for example 0 becomes 500, 30000 becomes 10000 and 3000 stays
        // 3000.
        final int t = Math.max(500, Math.min(timeoutMs, 10000));
        c.setConnectTimeout(t); c.setReadTimeout(t);
        // Any method other than POST, in any letter case, is sent as GET and the body is ignored.
        c.setRequestMethod("POST".equalsIgnoreCase(method) ? "POST" : "GET");
        c.setRequestProperty("X-Cama-Key", camaKey == null ? "" : camaKey);
        c.setUseCaches(false);
        if ("POST".equalsIgnoreCase(method)) {
          byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
          c.setDoOutput(true);
          c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          // The length is the UTF-8 byte count, so "é" counts as 2 bytes, not 1 character.
          c.setFixedLengthStreamingMode(bytes.length);
          try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
        }
        status = c.getResponseCode();
        // For 4xx and 5xx the error stream is read so the page gets the server's error body; if
        // that stream is null, out stays empty.
        try (InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
          if (is != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            out = bo.toString("UTF-8");
          }
        }
      } catch (Exception e) {
        // Every failure collapses to status 0 with an empty body, which the page can tell apart
        // from any real HTTP status.
        status = 0; out = "";
      } finally {
        if (c != null) c.disconnect();
      }
      // quote turns callbackId and the body into JS string literals, and the && guard skips the
      // call if the page has not defined the callback.
      final String js = "window.__camaLocal&&window.__camaLocal("
          + JSONObject.quote(callbackId) + "," + status + "," + JSONObject.quote(out) + ")";
      // evaluateJavascript must run on the WebView's thread, so the call is posted there from the
      // pool thread.
      web.post(() -> {
        try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
      });
    });
  }

  private static boolean isLocal(String h) {
    if (h == null || !h.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
    if (h.equals("127.0.0.1") || h.startsWith("192.168.") || h.startsWith("10.")) return true;
    if (h.startsWith("172.")) {
      int x = Integer.parseInt(h.split("\\.")[1]); return x >= 16 && x <= 31;
    }
    return false;
  }
}
