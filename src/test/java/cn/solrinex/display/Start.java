/*
 * Boots the app's main screen in a JVM test, replays scripted input and records what happened
 * after each step. Steps run strictly in order, and each is followed by 700 ms of looper time
 * before started activities, toasts and a screenshot are collected. Two fields carry state between
 * steps: the phone client set by a scan step and used by every later phone step, and the last
 * started activity, which the install-permission step answers.
 */
package cn.solrinex.display;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the host's part of running MainActivity under Robolectric, not a test. It creates the
 * activity, runs the main looper in real time, delivers the remote's steps given in -Dsteps
 * (comma separated: left, right, up, down, center, menu, back, text:VALUE, click:LABEL,
 * wait:SECONDS; scan, phone:METHOD PATH [JSON|@FILE] for the phone's side; and the system's parts:
 * allow-install = its settings page allowing installs and going back, broadcast:ACTION), writes the
 * screen after each step to target/start/, prints the activities started, notices and toasts
 * posted, and the diagnostic log. -DdisplayConfig=JSON sets the board's config first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPackages.class)
public class Start {
  /**
   * Step names mapped to Android key codes: 21–23 and 19–20 are the D-pad codes, 82 is MENU and 4
   * is BACK.
   */
  private static final String[][] KEYS = {
    {"left", "21"}, {"right", "22"}, {"up", "19"}, {"down", "20"}, {"center", "23"}, {"menu", "82"}, {"back", "4"}};
  private final File out = new File("target/start");
  private MainActivity activity;
  private Phone phone;
  /**
   * The last activity intent seen started; allow-install delivers its result to this one.
   */
  private Intent started;
  /**
   * Toasts already counted, so only a toast shown during the latest step is printed.
   */
  private int toasts;

  @Test
  public void run() throws Exception {
    out.mkdirs();
    String config = System.getProperty("displayConfig");
    // The config is saved before the activity is created so the board reads it on first start.
    if (config != null) Host.saveConfig(config);
    activity = Host.create();
    Host.pump(500);
    shot("00-splash");
    Host.passSplash(activity);
    Host.pump(1000);
    shot("01-start");
    String steps = System.getProperty("steps", "");
    int index = 2;
    // An empty property gives no steps at all; split("") would return one empty step, which would
    // be reported as unknown.
    for (String step : steps.isEmpty() ? new ArrayList<String>() : split(steps)) {
      step(step.trim());
      Host.pump(700);
      // Drains every activity started during the step and leaves the last one in started. If none
      // started, the earlier value stays.
      for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; started = next) {
        System.out.println("started: " + next.toUri(0));
      }
      // Only the latest toast's text is printed, even if several appeared during the step.
      if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      toasts = ShadowToast.shownToastCount();
      // Screenshot names use the step with each run of other characters made "_", e.g.
      // "click:下载更新" becomes "click_". The name is cut to 40 characters and prefixed with a
      // two-digit index.
      String name = step.trim().replaceAll("[^A-Za-z0-9]+", "_");
      shot(String.format("%02d-%s", index++, name.substring(0, Math.min(40, name.length()))));
    }
    System.out.println("---- diagnostic log ----");
    System.out.println(AppLog.snapshot());
  }

  /** Splits the steps on the commas outside a JSON body's braces. */
  private static List<String> split(String steps) {
    List<String> list = new ArrayList<>();
    int depth = 0, from = 0;
    // The loop runs one position past the end and treats it as a comma, so the last step is added
    // without a special case.
    for (int i = 0; i <= steps.length(); i++) {
      char c = i < steps.length() ? steps.charAt(i) : ',';
      if (c == '{') depth++;
      if (c == '}') depth--;
      // Only commas at brace depth zero end a step. For example, "phone:POST /x
      // {\"a\":1,\"b\":2},back" gives two steps.
      if (c == ',' && depth == 0) {
        list.add(steps.substring(from, i));
        from = i + 1;
      }
    }
    return list;
  }

  private void step(String step) throws Exception {
    System.out.println("step: " + step);
    if (step.startsWith("wait:")) {
      // The wait is in seconds and may be fractional; "wait:1.5" pumps 1500 ms.
      Host.pump((long) (Double.parseDouble(step.substring(5)) * 1000));
    } else if (step.startsWith("text:")) {
      View focus = Host.top(activity).findFocus();
      // Without a focused text field, the first EditText in the top view receives the text.
      if (!(focus instanceof EditText)) focus = Host.first(Host.top(activity), EditText.class);
      if (focus instanceof EditText) ((EditText) focus).setText(step.substring(5));
      else System.out.println("no focused field");
    } else if (step.equals("scan")) {
      // Every phone: step relies on this client, so a scan step must come before them.
      phone = Phone.scan();
      System.out.println("phone: scanned " + phone.page);
    } else if (step.startsWith("phone:")) {
      // Splits into at most three parts: method, path and an optional body that may itself contain
      // spaces.
      String[] part = step.substring(6).split(" ", 3);
      // A body starting with @ is read from that file and sent as octet-stream; any other body is
      // sent as UTF-8 JSON.
      byte[] body = part.length < 3 ? null : part[2].startsWith("@")
          ? java.nio.file.Files.readAllBytes(new File(part[2].substring(1)).toPath()) : part[2].getBytes("UTF-8");
      String reply = phone.send(part[0], part[1], part.length < 3 ? null
          : part[2].startsWith("@") ? "application/octet-stream" : "application/json", body);
      // Replies longer than 600 characters are cut so one step does not flood the output.
      System.out.println("phone: " + phone.code + " " + (reply.length() > 600 ? reply.substring(0, 600) + "…" : reply));
    } else if (step.equals("allow-install")) {
      shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
      // Grants installs and then answers the last started activity with RESULT_OK, as returning
      // from the system settings page would.
      if (started != null) shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
    } else if (step.startsWith("broadcast:")) {
      // Delivered only to this app's package. The looper is pumped so receivers run before all
      // posted notifications are printed.
      activity.sendBroadcast(new Intent(step.substring(10)).setPackage(activity.getPackageName()));
      Host.pump(300);
      NotificationManager notices = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
      for (Notification notice : shadowOf(notices).getAllNotifications()) {
        System.out.println("notice: " + notice.extras.get(Notification.EXTRA_TITLE) + " / " + notice.extras.get(Notification.EXTRA_TEXT));
      }
    } else if (step.startsWith("click:")) {
      if (!Host.click(activity, step.substring(6))) System.out.println("no button " + step.substring(6));
    } else {
      for (String[] key : KEYS) {
        if (key[0].equals(step)) {
          Host.key(activity, Integer.parseInt(key[1]));
          return;
        }
      }
      System.out.println("unknown step " + step);
    }
  }

  private void shot(String name) throws Exception {
    Host.save(activity.getWindow().getDecorView(), new File(out, name + ".png"));
    Dialog dialog = Host.dialog();
    // A shown dialog has its own window, so it is captured in a second image with a -dialog
    // suffix.
    if (dialog != null) Host.save(dialog.getWindow().getDecorView(), new File(out, name + "-dialog.png"));
  }
}
