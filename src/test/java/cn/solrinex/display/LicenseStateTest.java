/*
 * Checks the two license state holders on their own, with no activity: LicenseAccessState decides
 * whether the app is active and how long until the next status check, and LicenseUiState decides
 * when a trial is announced and when the license dialog closes after activation.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseStateTest {
  @Test
  public void accessFollowsVerificationAndDataRejection() {
    // Built with false, the state starts unrejected, so active follows the verification flag
    // alone, and a verified, clean call waits 3600000.
    LicenseAccessState access = new LicenseAccessState(false);
    assertTrue(access.active(true));
    assertFalse(access.active(false));
    assertEquals(3600000L, access.statusDelay(true, false, false));
    // reject() makes even a verified state inactive and cuts the delay to 60000; accepted() lifts
    // that again.
    access.reject();
    assertFalse(access.active(true));
    assertEquals(60000L, access.statusDelay(true, false, false));
    access.accepted();
    assertTrue(access.active(true));
    assertTrue(new LicenseAccessState(true).rejected());
    // permanent needs both flags, and either of statusDelay's last two flags alone also gives the
    // short 60000.
    assertFalse(access.permanent(false, true) || access.permanent(true, false));
    assertTrue(access.permanent(true, true));
    assertEquals(60000L, access.statusDelay(false, true, false));
    assertEquals(60000L, access.statusDelay(false, false, true));
    assertFalse(access.activationBlocked(false, false));
    assertTrue(access.activationBlocked(true, false) && access.activationBlocked(false, true));
  }

  @Test
  public void dialogStateAnnouncesOnceAndClosesAfterActivation() {
    LicenseUiState ui = new LicenseUiState();
    // Only true, true, false announces, and only the first time.
    assertFalse(ui.announceTrial(false, true, false) || ui.announceTrial(true, false, false)
        || ui.announceTrial(true, true, true));
    assertTrue(ui.announceTrial(true, true, false));
    assertFalse(ui.announceTrial(true, true, false));
    ui.opened(false);
    // The first true observation starts the count: closeDelay(1000) of 600 puts the close at 1600,
    // checked one millisecond either side; a false observation clears it to -1, and after
    // opened(true) it never comes due.
    ui.observe(true, 100);
    ui.observe(true, 1000);
    assertEquals(600, ui.closeDelay(1000));
    assertFalse(ui.closeDue(1599));
    assertTrue(ui.closeDue(1600));
    ui.observe(false, 1700);
    assertEquals(-1, ui.closeDelay(1700));
    ui.opened(true);
    ui.observe(true, 0);
    assertFalse(ui.closeDue(5000));
  }
}
