/*
 * Tests what a paired phone can do with the TV. Each test starts MainActivity through Host, opens
 * the pairing dialog from the board's menu, reads its QR code with Phone, then sends the settings
 * page's requests to the TV's server and checks both the JSON replies and the TV's own model,
 * preferences and views. Covered are the token check and its revocation, state and config saves,
 * timed trials, presets, boot start, poster uploads and the diagnostic log.
 */
package cn.solrinex.display;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The phone's jobs: the TV's pairing QR code read, and the settings page's requests sent to it. */
@RunWith(RobolectricTestRunner.class)
public class PhonePairingTest {
  /**
   * Set by pair(), which every test calls first.
   */
  private MainActivity tv;
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("display", 0);

  /** Starts the TV, opens its settings dialog from the board's menu and scans the QR code. */
  private Phone pair() throws Exception {
    tv = Host.start();
    menu("扫码设置彩映");
    return Phone.scan();
  }

  /**
   * Idles before so pending work settles, presses MENU in the top window, idles again, then fails
   * the test at once if the menu does not list the title.
   */
  private void menu(String title) {
    shadowOf(getMainLooper()).idle();
    Host.key(tv, KeyEvent.KEYCODE_MENU);
    shadowOf(getMainLooper()).idle();
    assertTrue(Host.texts(Host.top(tv)).contains(title));
  }

  /**
   * The config the board draws from, which during a trial differs from the saved one.
   */
  private DisplayConfig shown() {
    return Host.model(tv).config();
  }

  private JSONObject state(Phone phone) throws Exception {
    JSONObject state = new JSONObject(phone.send("GET", "/api/state"));
    assertEquals(200, phone.code);
    return state;
  }

  /**
   * The reply is parsed even on an error code, since Phone reads the error stream then.
   */
  private JSONObject control(Phone phone, JSONObject request, int code) throws Exception {
    JSONObject reply = new JSONObject(phone.json("/api/control", request.toString()));
    assertEquals(code, phone.code);
    return reply;
  }

  @Test
  public void pairingOpensThePageAndDisconnectRevokesIt() throws Exception {
    Phone phone = pair();
    // The page sits on a LAN address with a port and a token of 32 word or dash characters.
    assertTrue(phone.page, phone.page.matches("http://192\\.168\\.77\\.2:\\d+/\\?token=[\\w-]{32}"));
    assertTrue(phone.send("GET", "/").contains("<title>彩映设置</title>"));
    assertEquals(200, phone.code);
    // A token of the same length built from the real one is refused with 403 and the rescan
    // message.
    Phone stranger = new Phone(phone.origin + "/?token=" + phone.token.substring(1) + "A");
    assertEquals("{\"error\":\"请重新扫描电视二维码\"}", stranger.send("GET", "/api/state"));
    assertEquals(403, stranger.code);
    state(phone);
    // Disconnecting on the TV revokes the token, so the paired phone now gets the same 403.
    assertTrue(Host.click(tv, "断开手机配对"));
    assertEquals("{\"error\":\"请重新扫描电视二维码\"}", phone.send("GET", "/api/state"));
    assertEquals(403, phone.code);
  }

  @Test
  public void stateShowsTheTvAndSaveAppliesPersistsOrRefuses() throws Exception {
    Phone phone = pair();
    JSONObject state = state(phone);
    // Only presence is checked for these keys; their values depend on the run.
    for (String key : new String[] {"dataStatus", "version", "deviceModel", "license", "lastSuccess", "demo", "dataStale"}) {
      assertTrue(key, state.has(key));
    }
    assertEquals(1920, state.getInt("screenWidth"));
    assertEquals(1080, state.getInt("screenHeight"));
    assertEquals(Catalog.ALL.length, state.getJSONArray("catalog").length());
    // The config from the state is changed and posted; the reply, the board and the saved
    // preferences all take it.
    JSONObject config = state.getJSONObject("config").put("game1", "kl8").put("rows", 12);
    assertEquals("kl8", new JSONObject(phone.json("/api/config", config.toString())).getJSONObject("config").get("game1"));
    assertEquals("kl8", shown().game1);
    assertEquals(12, new DisplayConfig(prefs.getString("displayConfig", "")).rows);
    // A config that carries an endpoint is refused as a whole with 400: the game1 change in the
    // same request is not applied either.
    String refused = phone.json("/api/config", config.put("endpoint", "http://localhost:9/feed").put("game1", "dlt").toString());
    assertEquals(400, phone.code);
    assertEquals("修改数据源请使用电视遥控器，在电视上确认", new JSONObject(refused).getString("error"));
    assertEquals("kl8", shown().game1);
  }

  @Test
  public void trialRevertsAfterTwentySecondsUnlessConfirmed() throws Exception {
    Phone phone = pair();
    Host.click(tv, "关闭");
    // A trial with calibration on shows double mode and the calibration overlay at once, without
    // saving.
    JSONObject trial = new JSONObject().put("action", "trial").put("calibration", true)
        .put("config", state(phone).getJSONObject("config").put("mode", "double"));
    String id = control(phone, trial, 200).getString("trialId");
    assertEquals("double", shown().mode);
    TvBoard board = ReflectionHelpers.getField(tv, "board");
    assertTrue(ReflectionHelpers.<Boolean>getField(board, "calibration"));
    // 21 seconds of looper time passes the twenty-second window: the board returns to single,
    // calibration goes off, and a late confirm is refused with 400.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
    assertEquals("single", shown().mode);
    assertFalse(ReflectionHelpers.<Boolean>getField(board, "calibration"));
    JSONObject late = new JSONObject().put("action", "confirm").put("trialId", id);
    assertEquals("试用已结束，请重新读取设置", control(phone, late, 400).getString("error"));

    id = control(phone, trial, 200).getString("trialId");
    // A trial confirmed inside the window outlasts the 21 seconds and is saved to preferences.
    control(phone, new JSONObject().put("action", "confirm").put("trialId", id), 200);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
    assertEquals("double", shown().mode);
    assertEquals("double", new DisplayConfig(prefs.getString("displayConfig", "")).mode);

    trial.getJSONObject("config").put("mode", "single");
    id = control(phone, trial, 200).getString("trialId");
    assertEquals("single", shown().mode);
    // Reverting a third trial restores the confirmed double at once.
    control(phone, new JSONObject().put("action", "revert").put("trialId", id), 200);
    assertEquals("double", shown().mode);
  }

  @Test
  public void presetsSaveDeleteAndRefuseLongNamesOrANinth() throws Exception {
    Phone phone = pair();
    JSONObject config = state(phone).getJSONObject("config").put("game1", "fc3d");
    JSONObject save = new JSONObject().put("action", "preset-save").put("config", config);
    // preset-save stores the config under a name without applying it, so the board stays on ssq.
    JSONArray presets = control(phone, save.put("name", "晚间走势"), 200).getJSONArray("presets");
    assertEquals("fc3d", presets.getJSONObject(0).getJSONObject("config").getString("game1"));
    assertEquals("ssq", shown().game1);
    assertEquals("方案名称需为 1–24 个字符", control(phone, save.put("name", "x".repeat(25)), 400).getString("error"));
    // Each name is 2 Chinese characters, one digit and 21 x, 24 characters, the longest allowed;
    // seven of them make eight presets in all.
    for (int i = 2; i <= 8; i++) control(phone, save.put("name", "方案" + i + "x".repeat(21)), 200);
    assertEquals("最多保存 8 个方案，请先删除不需要的方案", control(phone, save.put("name", "第九"), 400).getString("error"));
    // Deleting one leaves seven, both in the reply and in displayPresets.
    presets = control(phone, new JSONObject().put("action", "preset-delete").put("name", "晚间走势"), 200).getJSONArray("presets");
    assertEquals(7, presets.length());
    assertEquals(7, new JSONArray(prefs.getString("displayPresets", "")).length());
  }

  @Test
  public void bootIsSetFromThePageAndTheTvAndStartsTheApp() throws Exception {
    Phone phone = pair();
    Application app = RuntimeEnvironment.getApplication();
    JSONObject state = control(phone, new JSONObject().put("action", "boot-set").put("boot", true), 200);
    assertTrue(state.getJSONObject("config").getBoolean("boot"));
    // Drains the started-activity queue so the next read sees only what the boot receiver starts.
    while (shadowOf(app).getNextStartedActivity() != null) { }
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    Intent launch = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    assertTrue(launch.getBooleanExtra(BootReceiver.EXTRA_BOOT_LAUNCH, false));

    // The TV's own path: the menu entry names the enabled state, and unchecking the box and saving
    // turns boot off, after which the receiver starts nothing.
    Host.click(tv, "关闭");
    menu("开机启动设置（已开启）");
    assertTrue(Host.click(tv, "开机启动设置（已开启）"));
    shadowOf(getMainLooper()).idle();
    Host.first(Host.top(tv), CheckBox.class).setChecked(false);
    assertTrue(Host.click(tv, "保存"));
    assertFalse(prefs.getBoolean("boot", true));
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  static byte[] image(int color, Bitmap.CompressFormat format) {
    // A 64×36 bitmap of one colour, compressed at quality 100 in the given format.
    Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(format, 100, out);
    return out.toByteArray();
  }

  @Test
  public void postersAreUploadedListedDeletedAndShown() throws Exception {
    Phone phone = pair();
    Host.click(tv, "关闭");
    byte[] red = image(Color.RED, Bitmap.CompressFormat.PNG);
    phone.send("POST", "/api/images", "image/png", red);
    JSONArray list = new JSONObject(phone.send("POST", "/api/images", "image/jpeg",
        image(Color.BLUE, Bitmap.CompressFormat.JPEG))).getJSONArray("images");
    assertEquals(2, list.length());
    // A body that is no JPG or PNG is refused with 400.
    String text = phone.send("POST", "/api/images", "text/plain", "not an image".getBytes("UTF-8"));
    assertEquals(400, phone.code);
    assertEquals("仅支持JPG、PNG图片", new JSONObject(text).getString("error"));
    // Ids end in their extension, so the JPEG is picked by that whatever the list order.
    String jpeg = list.getJSONObject(0).getString("id").endsWith(".jpg") ? list.getJSONObject(0).getString("id")
        : list.getJSONObject(1).getString("id");
    // DELETE replies with the remaining list, which holds only the PNG, and that PNG can still be
    // fetched.
    list = new JSONObject(phone.send("DELETE", "/api/images/" + jpeg)).getJSONArray("images");
    assertEquals(1, list.length());
    String png = list.getJSONObject(0).getString("id");
    assertTrue(png.endsWith(".png"));
    phone.send("GET", "/api/images/" + png);
    assertEquals(200, phone.code);

    // Showing the custom poster on the first game should fill the board with the one image left,
    // so the pixel at (960, 540) is the PNG's red.
    phone.json("/api/config", state(phone).getJSONObject("config").put("game1", "sportposter").put("chart1", "poster-custom").toString());
    Host.pump(300);
    View board = ReflectionHelpers.getField(tv, "board");
    assertEquals(Color.RED, Host.draw(board).getPixel(960, 540));
  }

  @Test
  public void diagnosticLogShowsOnTheTvAndDownloadsToThePhone() throws Exception {
    Phone phone = pair();
    // Opened from the pairing dialog, the log shows on the TV with the server's ready event, and
    // the phone downloads the same log as an attachment that starts with the status line.
    assertTrue(Host.click(tv, "查看诊断日志（手机可下载）"));
    Host.pump(500);
    String shown = Host.texts(Host.top(tv));
    assertTrue(shown.contains("彩映诊断日志"));
    assertTrue(shown.contains("settings.server.ready"));
    String log = phone.send("GET", "/api/logs");
    assertEquals(200, phone.code);
    assertEquals("attachment; filename=caiying-diagnostics.txt", phone.disposition);
    assertTrue(log.startsWith("状态："));
    assertTrue(log.contains("settings.server.ready"));
  }
}
