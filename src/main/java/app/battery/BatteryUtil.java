package app.battery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import app.device2.DeviceRepositoryViewModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Battery levels (1..5), the per-lock maps of the device view model (keyed by upper-case MAC) and
 * the feedback picture as base64.
 */
public final class BatteryUtil {

    private BatteryUtil() {
    }

    public static boolean isValidLevel(int level) {
        return level >= 1 && level <= 5;
    }

    public static String formatLevel(Integer level) {
        return level != null && isValidLevel(level) ? "电量 " + level + "/5" : "电量未知";
    }

    public static Map<String, Integer> getBatteryMap(DeviceRepositoryViewModel viewModel) {
        return valueOf(viewModel.batteryLevels.getValue());
    }

    public static Map<String, Boolean> getBlePermissions(DeviceRepositoryViewModel viewModel) {
        return valueOf(viewModel.nameMap.getValue());
    }

    public static Map<String, Boolean> getRemotePermissions(DeviceRepositoryViewModel viewModel) {
        return valueOf(viewModel.remoteStates.getValue());
    }

    private static Map valueOf(Object map) {
        return map != null ? (Map) map : new HashMap();
    }

    /**
     * The picture as a JPEG in base64 (no line breaks), or null when it cannot be read.
     */
    public static String encodeImage(Context context, Uri image) {
        try (InputStream in = context.getContentResolver().openInputStream(image)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
