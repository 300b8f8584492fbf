/*
 * The counter's network ESC/POS thermal printer, reached by raw TCP on port 9100 unless the address
 * names another. The address, host or host:port, is the app's managed configuration (key printer),
 * read at each call so that a new setting counts at once; get() touches no network.
 */
package digital.cama.kiosk;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Imprimanta termică de rețea (counter). */
public final class ReceiptPrinter {
  private static final int PORT = 9100;
  private static final int TIMEOUT_MS = 2000;
  private static final byte[] INIT = {0x1B, '@'};                    // ESC @
  private static final byte[] FEED_CUT = {'\n', '\n', '\n', 0x1D, 'V', 1}; // GS V: tăiere
  private static ReceiptPrinter instance;

  private final Context ctx;

  private ReceiptPrinter(Context app) { ctx = app; }

  /** One printer for the application: a new application context gets a new one. */
  static synchronized ReceiptPrinter get(Context c) {
    Context app = c.getApplicationContext();
    if (instance == null || instance.ctx != app) instance = new ReceiptPrinter(app);
    return instance;
  }

  /** The configured address, or null when none is set. */
  private String address() {
    RestrictionsManager rm = (RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE);
    Bundle b = rm.getApplicationRestrictions();
    String a = b == null ? null : b.getString("printer");
    return a == null || a.trim().isEmpty() ? null : a.trim();
  }

  boolean available() { return address() != null; }

  /** "none" fără adresă, "ready" dacă răspunde, altfel "offline". */
  String status() {
    String a = address();
    if (a == null) return "none";
    try (Socket s = connect(a)) {
      return "ready";
    } catch (Exception e) {
      return "offline";
    }
  }

  boolean print(String text) {
    String a = address();
    if (a == null) return false;
    try (Socket s = connect(a); OutputStream os = s.getOutputStream()) {
      os.write(INIT);
      os.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
      os.write(FEED_CUT);
      os.flush();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static Socket connect(String a) throws IOException {
    int i = a.lastIndexOf(':');
    String host = i < 0 ? a : a.substring(0, i);
    int port = i < 0 ? PORT : Integer.parseInt(a.substring(i + 1));
    Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
      return s;
    } catch (IOException e) {
      s.close();
      throw e;
    }
  }
}
