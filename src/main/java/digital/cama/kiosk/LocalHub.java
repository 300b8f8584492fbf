/*
 * The local order hub: an HTTP server on port 8787, on all interfaces, that keeps in memory the
 * orders that the LAN's pages send through LocalBridge.request. Each request must carry the
 * passcode given to start as X-Cama-Key.
 */
package digital.cama.kiosk;

import android.content.Context;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import org.json.JSONArray;
import org.json.JSONObject;

/** Hub-ul local de comenzi. */
public final class LocalHub extends NanoHTTPD {
  static final int PORT = 8787;
  private static LocalHub instance;

  private final List<JSONObject> orders = new ArrayList<>();
  private volatile String key;

  private LocalHub() { super(PORT); }

  static synchronized LocalHub get(Context c) {
    if (instance == null) instance = new LocalHub();
    return instance;
  }

  /** Fără parolă nu pornește nimic; altfel parola devine cheia și serverul pornește o dată. */
  synchronized void start(String passcode) {
    if (passcode == null || passcode.isEmpty()) return;
    key = passcode;
    if (running()) return;
    try { start(SOCKET_READ_TIMEOUT, true); } catch (IOException ignored) {}
  }

  boolean running() { return isAlive(); }

  int count() {
    synchronized (orders) { return orders.size(); }
  }

  @Override
  public Response serve(IHTTPSession s) {
    if (key == null || !key.equals(s.getHeaders().get("x-cama-key")))
      return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "");
    if ("/orders".equals(s.getUri())) {
      if (s.getMethod() == Method.GET) {
        synchronized (orders) { return json(Response.Status.OK, new JSONArray(orders).toString()); }
      }
      if (s.getMethod() == Method.POST) {
        try {
          Map<String, String> files = new HashMap<>();
          s.parseBody(files);
          JSONObject o = new JSONObject(files.get("postData"));
          synchronized (orders) {
            orders.add(o);
            return json(Response.Status.OK, "{\"id\":" + orders.size() + "}");
          }
        } catch (Exception e) {
          return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "");
        }
      }
    }
    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
  }

  private static Response json(Response.Status st, String body) {
    return newFixedLengthResponse(st, "application/json", body);
  }

  /** Prima adresă IPv4 a dispozitivului, fără loopback; "" dacă nu e niciuna. */
  static String localIp() {
    try {
      for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!n.isUp() || n.isLoopback()) continue;
        for (InetAddress a : Collections.list(n.getInetAddresses()))
          if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
      }
    } catch (Exception ignored) {}
    return "";
  }
}
