/*
 * Checks QR and barcode generation through the bridge, the Scan call's round trip through
 * ZxingActivity, and ZxingActivity's own screen and picked-image decoding. Generated codes are
 * verified by decoding them back: decode takes the second element of the bridge's JSON answer as a
 * Base64 PNG, reads its pixels and runs ZXing over them. pick inserts an empty MediaStore image
 * row, writes a PNG to the file path that row reports, and returns an intent holding the row's
 * URI, the way a gallery result reaches the activity. Tests that read real pixels run in native
 * graphics mode.
 */
package com.telvinex.zxing;

import static android.app.Activity.*;
import static android.os.Looper.getMainLooper;
import static android.graphics.Bitmap.Config.ARGB_8888;
import static android.provider.MediaStore.Images.Media.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.*;
import android.graphics.*;
import android.os.*;
import android.util.Base64;
import android.view.View;
import app.device.ImageUtil;
import app.jsbridge.JsBridge;
import com.alibaba.fastjson.JSON;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.*;
import com.telvinex.datingcool.*;
import java.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    static final String FAIL = "[\"false\",\"\"]";

    static JsBridge bridge() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return (JsBridge) shadowOf(MainActivity.webView).getJavascriptInterface("JsBridge");
    }

    static String answer() {
        shadowOf(getMainLooper()).idle();
        return shadowOf(MainActivity.webView).getLastEvaluatedJavascript();
    }

    static String decode(String answer) throws Exception {
        // Flag 0 is Base64.DEFAULT, matching how the answer is encoded.
        byte[] png = Base64.decode(JSON.parseArray(answer, String.class).get(1), 0);
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // The result reads like "300x300:text", so one assert checks both size and content.
        return w + "x" + h + ":" + new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    static Intent pick(ZxingActivity z, Bitmap b) throws Exception {
        ContentResolver cr = z.getContentResolver();
        // The row's DATA column supplies a file path whose folders may not exist yet, hence mkdirs
        // before writing.
        Uri u = cr.insert(EXTERNAL_CONTENT_URI, new ContentValues());
        Cursor c = cr.query(u, new String[] {DATA}, null, null, null);
        c.moveToFirst();
        File f = new File(c.getString(0));
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return new Intent().setData(u);
    }

    static ActivityController<ZxingActivity> zx() {
        return Robolectric.buildActivity(ZxingActivity.class).setup();
    }

    @Test
    public void qrAndBarcodeAsBase64Png() throws Exception {
        JsBridge js = bridge();
        // A height of "300.0" is accepted as 300; text with non-ASCII characters survives the
        // round trip.
        assertEquals("300x300:扫码 hi", decode(js.getQrcodeBase64("{data:'扫码 hi',widthS:'300',heightS:'300.0'}")));
        assertEquals("400x120:AB-123", decode(js.getBarcodeBase64("{data:'AB-123',widthS:'400',heightS:'120'}")));
        // A width of 3 with no height, or negative sizes, make both generators answer FAIL.
        for (String bad : new String[] {"{data:'x',widthS:'3'}", "{data:'x',widthS:'-5',heightS:'-5'}"}) {
            assertEquals(FAIL, js.getQrcodeBase64(bad));
            assertEquals(FAIL, js.getBarcodeBase64(bad));
        }
    }

    @Test
    public void scanAnswersCallback() {
        JsBridge js = bridge();
        // The bridge's context is the activity, and the permission grant lets Scan start the
        // scanner at once.
        ShadowActivity a = shadowOf((Activity) js.context);
        a.grantPermissions("");
        assertEquals("[\"true\",\"\"]", js.Scan("{callback:'cb'}"));
        ShadowActivity.IntentForResult r = a.getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, r.requestCode);
        assertEquals(ZxingActivity.class.getName(), r.intent.getComponent().getClassName());
        // The scanner is asked for camera 0; RESULT_OK with SCAN_RESULT answers true with that
        // text, and a cancel answers FAIL.
        assertEquals(0, r.intent.getIntExtra("SCAN_CAMERA_ID", -1));
        a.receiveResult(r.intent, RESULT_OK, new Intent().putExtra("SCAN_RESULT", "c-42"));
        assertEquals("cb('[\"true\",\"c-42\"]')", answer());
        a.receiveResult(r.intent, RESULT_CANCELED, null);
        assertEquals("cb('" + FAIL + "')", answer());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void zxingScreenToolbarTorchViewfinder() {
        ZxingActivity z = zx().get();
        // The flashlight button stays hidden when the device reports no camera flash feature.
        assertEquals(View.GONE, z.flashlightButton.getVisibility());
        CustomViewfinderView v = z.findViewById(R.id.zxing_viewfinder_view);
        // The stubbed BarcodeView gives a 200 by 200 framing rect from (100,100) to (300,300) and
        // a preview of the same size, so onDraw has a frame to draw.
        v.setCameraPreview(new BarcodeView(z) {
            public Rect getFramingRect() { return new Rect(100, 100, 300, 300); }
            public Size getPreviewSize() { return new Size(200, 200); }
        });
        // With frame and preview both 200 wide the scale is 1, so the point (50,150) is expected
        // at (150,250), offset by the frame's top-left corner.
        v.addPossibleResultPoint(new ResultPoint(50, 150));
        Bitmap b = Bitmap.createBitmap(400, 400, ARGB_8888);
        v.onDraw(new Canvas(b));
        // The frame corner is white, the area outside the frame carries the mask colour, and
        // pixels inside the frame are drawn.
        assertEquals(Color.WHITE, b.getPixel(101, 101));
        assertEquals(z.getColor(R.color.zxing_viewfinder_mask), b.getPixel(10, 10));
        assertNotEquals(0, b.getPixel(200, 105));
        assertNotEquals(0, b.getPixel(150, 250));
        // Once the flash feature is set, a newly built activity shows the button and each click
        // toggles flashlightOn.
        shadowOf(z.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        ActivityController<ZxingActivity> c = zx();
        z = c.get();
        assertEquals("一维/二维码扫描", z.getSupportActionBar().getTitle());
        z.flashlightButton.performClick();
        assertTrue(z.flashlightOn);
        z.flashlightButton.performClick();
        assertFalse(z.flashlightOn);
        // The camera permission is requested with code 250; saving state stores an orientation
        // lock of 1.
        assertEquals(250, shadowOf(z).getLastRequestedPermission().requestCode);
        Bundle state = new Bundle();
        c.pause().saveInstanceState(state).resume();
        assertEquals(1, state.getInt("SAVED_ORIENTATION_LOCK", -1));
        // A denied result for code 250 sets MISSING_CAMERA_PERMISSION in the result intent.
        z.onRequestPermissionsResult(250, new String[] {""}, new int[] {-1});
        assertTrue(shadowOf(z).getResultIntent().getBooleanExtra("MISSING_CAMERA_PERMISSION", false));
        // The first touchable in the toolbar is its navigation button, which finishes the
        // activity.
        z.toolbar.getTouchables().get(0).performClick();
        assertTrue(z.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageDecodedOrToast() throws Exception {
        ZxingActivity z = zx().get();
        ShadowActivity s = shadowOf(z);
        // The photo button starts ACTION_PICK, and the picked image comes back through
        // onActivityResult.
        z.photoScanButton.performClick();
        ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        // A blank bitmap has no code, so a toast is shown and no result is set.
        s.receiveResult(r.intent, RESULT_OK, pick(z, Bitmap.createBitmap(300, 300, ARGB_8888)));
        assertEquals("未检测到一维/二维条码", ShadowToast.getTextOfLatestToast());
        assertNull(s.getResultIntent());
        // Request code 1 is the pick result; a barcode or a QR code in the picked image becomes
        // SCAN_RESULT with RESULT_OK.
        z.onActivityResult(1, RESULT_OK, pick(z, ImageUtil.createBarcode("BAR-77", 600, 150)));
        assertEquals("BAR-77", s.getResultIntent().getStringExtra("SCAN_RESULT"));
        z.onActivityResult(1, RESULT_OK, pick(z, ImageUtil.createQrCode("qr-1", 500, 500)));
        assertEquals(RESULT_OK, s.getResultCode());
        assertEquals("qr-1", s.getResultIntent().getStringExtra("SCAN_RESULT"));
        // The row's file is deleted so its path leads nowhere, which gives the empty-path toast.
        Uri noFile = z.getContentResolver().insert(EXTERNAL_CONTENT_URI, new ContentValues());
        Cursor c = z.getContentResolver().query(noFile, new String[] {DATA}, null, null, null);
        c.moveToFirst();
        new File(c.getString(0)).delete();
        z.onActivityResult(1, RESULT_OK, new Intent().setData(noFile));
        assertEquals("图片路径为空", ShadowToast.getTextOfLatestToast());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageUtil.createQrCode("qr-2", 500, 500).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Registering a stream for the same URI lets the image be read through the resolver even
        // without a file; decoding then succeeds and the activity finishes.
        shadowOf(z.getContentResolver()).registerInputStream(noFile, new ByteArrayInputStream(png.toByteArray()));
        z.onActivityResult(1, RESULT_OK, new Intent().setData(noFile));
        assertEquals("qr-2", s.getResultIntent().getStringExtra("SCAN_RESULT"));
        assertTrue(z.isFinishing());
    }
}
