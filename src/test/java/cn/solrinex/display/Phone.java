package cn.solrinex.display;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The phone, for the tests and the start: scans the pairing QR code of the TV's top dialog and
 * sends the settings page's requests (its token, and the Origin of the page) to the TV's server.
 */
final class Phone {
  /** The page's URL as read from the QR code, e.g. http://192.168.77.2:8756/?token=... */
  final String page;
  final String origin;
  final String token;
  int code;
  String disposition;

  Phone(String page) {
    this.page = page;
    origin = page.substring(0, page.indexOf('/', "http://".length()));
    token = page.substring(page.indexOf("?token=") + "?token=".length());
  }

  /** Reads the pairing URL from the QR code that the TV's top dialog shows, as a phone's camera does. */
  static Phone scan() throws Exception {
    return new Phone(read(Host.dialog().getWindow().getDecorView()));
  }

  private static String read(View view) {
    if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
      int w = bitmap.getWidth(), h = bitmap.getHeight();
      int[] pixels = new int[w * h];
      bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
      try {
        return new QRCodeReader().decode(new BinaryBitmap(
            new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
            Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
      } catch (Exception notCode) {
        return null;
      }
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      String found = read(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  String send(String method, String path) throws Exception {
    return send(method, path, null, null);
  }

  String json(String path, String body) throws Exception {
    return send("POST", path, "application/json", body.getBytes("UTF-8"));
  }

  /**
   * Sends from another thread while the TV's main looper runs (the server hands its work to it),
   * and returns the reply's body; code and disposition hold its status and Content-Disposition.
   */
  String send(String method, String path, String type, byte[] body) throws Exception {
    final Object[] result = new Object[1];
    Thread t = new Thread(() -> {
      try {
        result[0] = request(method, origin + path + "?token=" + token, type, body);
      } catch (Exception e) {
        result[0] = e;
      }
    });
    t.start();
    while (t.isAlive()) Host.pump(40);
    if (result[0] instanceof Exception) throw (Exception) result[0];
    return (String) result[0];
  }

  private String request(String method, String url, String type, byte[] body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    c.setReadTimeout(10000);
    if (!method.equals("GET")) c.setRequestProperty("Origin", origin);
    if (type != null) c.setRequestProperty("Content-Type", type);
    if (body != null) {
      c.setDoOutput(true);
      c.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = c.getOutputStream()) { out.write(body); }
    }
    code = c.getResponseCode();
    disposition = c.getHeaderField("Content-Disposition");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
      if (in != null) in.transferTo(bytes);
    }
    return bytes.toString("UTF-8");
  }
}
