package cn.solrinex.display;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

class MainActivity$50 implements LicenseClient.Callback {
    final MainActivity activity;
    final AlertDialog expected;

    MainActivity$50(MainActivity activity, AlertDialog expected) {
        this.activity = activity;
        this.expected = expected;
    }

    /**
     * Handles a license reply for this exact dialog. The reply is ignored if the activity is gone,
     * another dialog replaced this one, or this one has closed.
     */
    public void complete(JSONObject response, String error) {
        if (!activity.destroyed && activity.licenseDialog == expected && activity.licenseQr != null && expected.isShowing()) {
                LicenseAppearance.update(activity.licenseDialogStatus, "设备码  " + activity.licenses.deviceCode() + "\n" + activity.licenses.description());
                activity.reconcileLicenseDisplay();
                // Checked again because reconcileLicenseDisplay above may have changed the dialog.
                if (expected.isShowing() && activity.licenseQrHelp != null) {
                        // A reply starts a data fetch only when data may be fetched and no push
                        // connection exists.
                        if (response != null && activity.licenses.canFetchData() && activity.push == null) {
                                activity.refresh();
                        }
                        // The QR activation flow applies only to licenses that are neither
                        // permanent nor blocked. Otherwise only the QR display is updated.
                        if (!activity.licenses.permanent() && !activity.licenses.activationBlocked()) {
                                if (error != null) {
                                        LicenseAppearance.update(activity.licenseQrState, "暂不可用");
                                        LicenseAppearance.update(activity.licenseQrHelp, "连接失败，点击刷新重试");
                                        return;
                                }
                                try {
                                        // A missing response or token throws here and lands in the
                                        // catch as a generation failure.
                                        String token = response.getString("token");
                                        // Tokens are 43 URL-safe base64 characters
                                        if (!token.matches("[A-Za-z0-9_-]{43}")) {
                                                throw new Exception("无效响应");
                                        }
                                        // The token is carried in the URL fragment, which browsers
                                        // do not send to the server.
                                        BitMatrix matrix = new QRCodeWriter().encode(ServiceEndpoints.licenseOrigin() + "/activate#token=" + token, BarcodeFormat.QR_CODE, 320, 320);
                                        // RGB_565 is enough for a two-colour code and uses 2 bytes
                                        // per pixel instead of 4.
                                        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.RGB_565);
                                        int[] pixels = new int[320 * 320];
                                        for (int y = 0; y < 320; y++) {
                                                for (int x = 0; x < 320; x++) {
                                                        // Pixels are stored row by row: (x, y) goes to y *
                                                        // 320 + x, so (5, 2) lands at 645.
                                                        pixels[y * 320 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                                                }
                                        }
                                        bitmap.setPixels(pixels, 0, 320, 0, 0, 320, 320);
                                        activity.licenseQr.setImageBitmap(bitmap);
                                        activity.licenseQr.setVisibility(View.VISIBLE);
                                        // The expiry is stored before updateLicenseQr so that it
                                        // sees the new value.
                                        activity.licenseQrExpires = response.getLong("expires");
                                        activity.updateLicenseQr();
                                } catch (Exception exception) {
                                        AppLog.error("license.qr.failed", exception);
                                        LicenseAppearance.update(activity.licenseQrState, "生成失败");
                                        LicenseAppearance.update(activity.licenseQrHelp, "点击刷新，重新生成二维码");
                                }
                                return;
                        }
                        activity.updateLicenseQr();
                }
        }
    }
}
