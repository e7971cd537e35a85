package cn.solrinex.display;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's part of running MainActivity under Robolectric, not a test. It creates the
 * activity, runs the main looper in real time, delivers the remote's steps given in -Dsteps
 * (comma separated: left, right, up, down, center, menu, back, text:VALUE, click:LABEL,
 * wait:SECONDS; -DdisplayConfig=JSON sets the board's config first), writes the screen after each step to target/start/ and prints the diagnostic log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private static final String[][] KEYS = {
    {"left", "21"}, {"right", "22"}, {"up", "19"}, {"down", "20"}, {"center", "23"}, {"menu", "82"}, {"back", "4"}};
  private final File out = new File("target/start");
  private MainActivity activity;

  @Test
  public void run() throws Exception {
    out.mkdirs();
    String config = System.getProperty("displayConfig");
    if (config != null) {
      // As saved by the phone page, so the start-up migrations leave it as given.
      org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("display", 0).edit()
          .putString("displayConfig", config).putInt("trendDisplayRevision", 1)
          .putInt("historyFillRevision", 2).putInt("posterFillRevision", 1).commit();
    }
    activity = Host.create();
    Host.pump(500);
    shot("00-splash");
    Host.passSplash(activity);
    Host.pump(1000);
    shot("01-start");
    String steps = System.getProperty("steps", "");
    int index = 2;
    for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
      step(step.trim());
      Host.pump(700);
      shot(String.format("%02d-%s", index++, step.trim().replaceAll("[^A-Za-z0-9]+", "_")));
    }
    System.out.println("---- diagnostic log ----");
    System.out.println(AppLog.snapshot());
  }

  private void step(String step) throws Exception {
    System.out.println("step: " + step);
    if (step.startsWith("wait:")) {
      Host.pump((long) (Double.parseDouble(step.substring(5)) * 1000));
    } else if (step.startsWith("text:")) {
      View focus = Host.top(activity).findFocus();
      if (focus instanceof EditText) ((EditText) focus).setText(step.substring(5));
      else System.out.println("no focused field");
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
    if (dialog != null) Host.save(dialog.getWindow().getDecorView(), new File(out, name + "-dialog.png"));
  }
}
