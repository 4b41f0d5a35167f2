/*
 * Bitmap helpers: downscaling, a camera intent that writes to a file, PNG to Base64 text, and QR
 * or CODE_128 images drawn from a ZXing bit matrix. createCaptureIntent records its target file in
 * the static capturePath, so the path stays known after the intent is handed off. createQrCode and
 * createBarcode both go through encode, which differs only in the hints they pass.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.telvinex.datingcool.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;

// 图片工具: 缩放、拍照意图、Base64、二维码/条形码生成
public class ImageUtil {
    // 相机写入的文件
    public static String capturePath;

    /**
     * Returns bmp itself when its longer side already fits. Otherwise both sides shrink by maxSide
     * / longer side, e.g. 4000x3000 with maxSide 1000 gives s = 0.25 and 1000x750. Math.max(1,
     * ...) keeps a very thin side from rounding to 0, e.g. 10000x2 at 100 becomes 100x1.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int maxSide) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int max = Math.max(w, h);
        if (max <= maxSide) {
            return bmp;
        }
        float s = (float) maxSide / max;
        return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
    }

    public static Intent createCaptureIntent() {
        Context ctx = MainApplication.instance;
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // Each call overwrites capturePath, so only the most recent capture file is tracked.
        capturePath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws. The write grant lets the camera app write through the content URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static String encodeToBase64(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value is ignored. NO_WRAP keeps the Base64 text on one
        // line.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap createQrCode(String text, int w, int h) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        return encode(text, BarcodeFormat.QR_CODE, w, h, hints);
    }

    public static Bitmap createBarcode(String text, int w, int h) {
        return encode(text, BarcodeFormat.CODE_128, w, h, null);
    }

    private static Bitmap encode(String text, BarcodeFormat format, int w, int h, Map<EncodeHintType, Object> hints) {
        try {
            // The matrix can differ from the requested w and h, so the bitmap takes its size from
            // m. Set modules become opaque black and the rest opaque white. An encoding failure
            // yields null.
            BitMatrix m = new MultiFormatWriter().encode(text, format, w, h, hints);
            int mw = m.getWidth(), mh = m.getHeight();
            int[] pixels = new int[mw * mh];
            for (int y = 0; y < mh; y++) {
                for (int x = 0; x < mw; x++) {
                    pixels[y * mw + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, mw, 0, 0, mw, mh);
            return bmp;
        } catch (WriterException e) {
            Log.e("ImageUtil", "生成码失败", e);
            return null;
        }
    }
}
