/*
 * Unit tests, run under Robolectric, for four rule sets the phone's requests depend on: pairing
 * tokens, the timed trial of display settings, parsing and merging a config sent by the phone, and
 * storing poster images. Each test drives one class through accepted and refused inputs. Most
 * refusals are checked by their exact exception message, so changing user-facing text breaks these
 * tests.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the phone's jobs rest on: pairing, the trial, the phone's config, the posters. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {
  /**
   * Requires the action to throw some Exception and compares its message exactly, so a refusal for
   * the wrong reason fails here too.
   */
  private static void refused(String message, ThrowingRunnable action) {
    assertEquals(message, assertThrows(Exception.class, action).getMessage());
  }

  @Test
  public void pairingAcceptsOnlyItsTokenWhileFreshAndUnrevoked() throws Exception {
    PairingSession pairing = new PairingSession();
    // Before any start there is no token, so even the empty string at time zero is refused.
    assertFalse(pairing.accept("", 0));
    String token = pairing.start(1000);
    // Same length as the token but with different characters, so only an exact match is accepted.
    assertFalse(pairing.accept(token.substring(1) + "x", 1000));
    assertFalse(pairing.accept(null, 1000));
    assertTrue(pairing.accept(token, 1000 + PairingSession.IDLE_MS - 1));
    // The idle window counts from the last accepted call, not from the start. The previous accept
    // at 1000+IDLE_MS-1 moves the limit, so 1000+2*IDLE_MS-2 is still inside it.
    assertTrue(pairing.accept(token, 1000 + 2 * PairingSession.IDLE_MS - 2));
    // This is exactly IDLE_MS after the last accept, so the idle limit is exclusive.
    assertFalse(pairing.accept(token, 1000 + 3 * PairingSession.IDLE_MS - 2));
    // Once the token has lapsed, it stays refused even at a time that was acceptable before.
    assertFalse(pairing.accept(token, 1000 + 2 * PairingSession.IDLE_MS - 2));

    token = pairing.start(0);
    // Accepting every 240 000 ms keeps the token alive only because IDLE_MS exceeds that step.
    // MAX_MS is an absolute cap from the start, so it is refused at MAX_MS however active the
    // token was.
    for (long now = 240_000; now < PairingSession.MAX_MS; now += 240_000) assertTrue(pairing.accept(token, now));
    assertFalse(pairing.accept(token, PairingSession.MAX_MS));

    String old = pairing.start(5000);
    token = pairing.start(5000);
    // A new start replaces the token, so the one issued a moment earlier is refused.
    assertFalse(pairing.accept(old, 5000));
    // A time before the start is refused. As the next line shows, it also leaves the token refused
    // at its own start time.
    assertFalse(pairing.accept(token, 4999));
    assertFalse(pairing.accept(token, 5000));
    token = pairing.start(0);
    // Revoking ends the session at once, with no wait for either timeout.
    pairing.revoke();
    assertFalse(pairing.accept(token, 0));
  }

  @Test
  public void trialKeepsTheOriginalUntilItsIdSettlesItInTime() throws Exception {
    DisplayTrial trial = new DisplayTrial();
    DisplayConfig effective = new DisplayConfig();
    effective.mode = "double";
    // The trial keeps the config as it stood at start: changing effective afterwards does not
    // change what revert returns.
    final String id = trial.start(effective, 1000);
    effective.mode = "single";
    // The trial lasts 20 000 ms from its start and remaining never goes below zero.
    assertEquals(20_000, trial.remaining(1000));
    assertEquals(0, trial.remaining(21_000));
    refused("请先确认或撤销正在试用的设置", () -> trial.start(effective, 1000));
    // The trial's end is exclusive: 20 999 passes and 21 000 is refused.
    trial.verify(id, 20_999);
    refused("试用已结束，请重新读取设置", () -> trial.verify(id, 21_000));
    // A refused verify, even past the end, does not drop the kept original; revert below still
    // returns "double".
    refused("试用已结束，请重新读取设置", () -> trial.verify("other", 1000));
    assertEquals("double", trial.revert().mode);
    assertFalse(trial.active());
    // After revert the id is the empty string, so the old id no longer matches anything.
    assertEquals("", trial.id());
    refused("试用已结束，请重新读取设置", () -> trial.verify(id, 1000));
    trial.start(effective, 0);
    trial.confirmed();
    assertFalse(trial.active());
    // Confirming ends the trial without keeping the original, so there is nothing left to revert
    // to.
    assertNull(trial.revert());
  }

  @Test
  public void phoneConfigKeepsItsEndpointAndBootAndRefusesBadValues() throws Exception {
    DisplayConfig phone = DisplayConfig.phoneFrom(
        "{\"mode\":\"double\",\"game1\":\"kl8\",\"section1\":3,\"boot\":true,\"endpoint\":\" http://localhost/feed \"}", false);
    // The phone's boot value is not taken, though it is well formed; the endpoint is kept but
    // trimmed.
    assertFalse(phone.boot);
    assertEquals("http://localhost/feed", phone.endpoint);
    assertEquals(3, phone.section1);
    // Each body is refused on its own: rows 5 and 81, posterSeconds 4 and a fractional left are
    // out of range. A lone section1 fails here but passed above alongside mode and game1. A
    // non-http endpoint or one with user info is refused, and a string boot fails its type check
    // even though boot is never applied.
    for (String bad : new String[] {"{\"rows\":5}", "{\"rows\":81}", "{\"posterSeconds\":4}", "{\"left\":1.5}",
        "{\"section1\":3}", "{\"game1\":\"none\"}", "{\"chart1\":\"none\"}", "{\"posterFit\":\"zoom\"}",
        "{\"endpoint\":\"ftp://localhost/\"}", "{\"endpoint\":\"http://a@localhost/\"}", "{\"boot\":\"true\"}"}) {
      assertThrows(bad, Exception.class, () -> DisplayConfig.phoneFrom(bad, false));
    }
    JSONObject previous = new JSONObject("{\"mode\":\"single\",\"game2\":\"fc3d\",\"endpoint\":\"http://old/\",\"boot\":false}");
    // mode, game2 and boot come from the stored JSON, while endpoint comes from the phone's
    // config. The previous object is not altered.
    DisplayConfig merged = DisplayConfig.displayFrom(previous, phone);
    assertEquals("single", merged.mode);
    assertEquals("fc3d", merged.game2);
    assertEquals("http://localhost/feed", merged.endpoint);
    assertFalse(merged.boot);
    assertEquals("http://old/", previous.getString("endpoint"));
    // The stored JSON is checked too, so an out-of-range stored value makes the merge fail.
    assertThrows(Exception.class, () -> DisplayConfig.displayFrom(new JSONObject("{\"rows\":3}"), phone));
  }

  @Test
  public void posterImagesTakeOnlyRealPngOrJpegUpToTheLimits() throws Exception {
    PosterImages images = new PosterImages(RuntimeEnvironment.getApplication());
    // A known image format is required first; these GIF bytes are refused before any size check.
    refused("仅支持JPG、PNG图片", () -> images.add("GIF89a not a poster".getBytes("UTF-8")));
    // Zero bytes counts as a size violation, not a format one.
    refused("每张图片最大4MB", () -> images.add(new byte[0]));
    refused("每张图片最大4MB", () -> images.add(new byte[PosterImages.MAX_BYTES + 1]));
    byte[] fake = Arrays.copyOf(PhonePairingTest.image(Color.RED, Bitmap.CompressFormat.PNG), 12);
    // A PNG cut to 12 bytes passes the header check but cannot be decoded, giving the
    // decode/resolution message.
    refused("图片无效或分辨率过大（最大2400万像素）", () -> images.add(fake));
    byte[] png = PhonePairingTest.image(Color.RED, Bitmap.CompressFormat.PNG);
    JSONObject first = new JSONObject(images.add(png)).getJSONArray("images").getJSONObject(0);
    // Ids are 32 lowercase hex characters plus an extension taken from the detected format; the
    // next add shows ".jpg" for JPEG.
    assertTrue(first.getString("id").matches("[a-f0-9]{32}\\.png"));
    assertEquals(png.length, first.getInt("bytes"));
    assertTrue(images.add(PhonePairingTest.image(Color.BLUE, Bitmap.CompressFormat.JPEG)).contains(".jpg\""));
    // Ids with path parts are refused, both for removal and for reading, so files outside the
    // image store cannot be named.
    refused("图片编号无效", () -> images.remove("../" + first.getString("id")));
    refused("图片编号无效", () -> images.bytes("shared_prefs/display.xml"));
    while (images.names().size() < PosterImages.MAX_COUNT) images.add(png);
    // The loop above stores the same bytes repeatedly and the count still grows, so duplicates get
    // separate ids. One add past MAX_COUNT is refused.
    refused("最多保存20张图片，请先删除旧图片", () -> images.add(png));
    images.remove(first.getString("id"));
    // Removing an id that is already gone is not an error, and the count drops only once.
    images.remove(first.getString("id"));
    assertEquals(PosterImages.MAX_COUNT - 1, images.names().size());
  }
}
