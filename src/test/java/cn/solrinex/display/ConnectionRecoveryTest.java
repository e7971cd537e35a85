/*
 * Checks the text shown for a failed data request, chosen from the HTTP status and the error
 * message in the JSON body, with a per-status fallback when the message is not recognised.
 */
package cn.solrinex.display;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRecoveryTest {
  /**
   * Wraps the message as the error field of a JSON body.
   */
  private static String reason(int status, String error) {
    return ConnectionRecovery.reason(status, "{\"error\":\"" + error + "\"}");
  }

  @Test
  public void mapsServerErrorsToTheTextsShown() {
    assertEquals("所选彩种暂无数据，可切换彩种", reason(404, "No published data for selected games"));
    assertEquals("数据服务繁忙，自动重试", reason(429, "Replay protection busy"));
    assertEquals("数据存储暂不可用，自动重试", reason(503, "Dependency temporarily unavailable"));
    assertEquals("数据服务暂不可用，自动重试", reason(503, "Authorization state unavailable; retry later"));
    assertEquals("授权状态同步中，自动重试", reason(401, "Device authorization revoked; refresh activation"));
    assertEquals("正在更新授权，自动重试", reason(401, "Device authorization expired; refresh activation"));
    assertEquals("数据授权校验失败，请联系供应商", reason(403, "Device signature or authorization invalid"));
    // Unknown texts fall to the status: 401/403 need the supplier, the rest retry with the code.
    assertEquals("数据服务拒绝连接，请联系供应商", reason(403, "no published data for selected games"));
    // A non-JSON or empty body puts the status code into the retry text.
    assertEquals("数据连接失败（500），自动重试", ConnectionRecovery.reason(500, "<html>"));
    assertEquals("数据连接失败（404），自动重试", ConnectionRecovery.reason(404, ""));
  }
}
