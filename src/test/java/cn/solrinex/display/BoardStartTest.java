/*
 * Starts MainActivity through Host with no saved config and checks that the content view's first
 * child is the TvBoard. The test reads the board's model by reflection and checks that it holds a
 * demo feed with the listed lottery and sports games, with game1 set to ssq.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BoardStartTest {
  @Test
  public void passesTheSplashAndShowsTheDemoBoard() throws Exception {
    MainActivity activity = Host.start();
    Object content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(content instanceof TvBoard);
    TvBoard.Model model = ReflectionHelpers.getField(content, "model");
    Feed feed = model.feed();
    assertTrue(feed.demo);
    List<String> ids = new ArrayList<>();
    for (Feed.Game game : feed.games) ids.add(game.id);
    // containsAll only requires these nine ids, so the feed may hold more games.
    assertTrue(ids.containsAll(List.of("ssq", "dlt", "kl8", "fc3d", "pl3", "pl5", "qxc", "football", "basketball")));
    assertEquals("ssq", model.config().game1);
  }
}
