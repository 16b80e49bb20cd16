/*
 * Provides the helpers the activity tests share, plus a scan test that prints the verdict for each
 * signature named in the scan system property. launch starts the local verify service and points
 * verify.server at its port, registers a camera with Robolectric's shadow, builds the activity and
 * waits for a live preview. scan renders a QR code into a preview frame sized to the camera, hands
 * it to the shadow camera and returns the status text once the preview image changes. Almost every
 * helper relies on waitFor, which runs pending main-looper work between polls.
 */
package kg.flyer.apps.bouncer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import verify.VerifyService;

/** The host's part, shared by the tests; -Dscan=A,B prints each pass's verdict. */
@RunWith(RobolectricTestRunner.class)
public class ScannerHost {

    @Test
    public void scan() throws Exception {
        MainActivity activity = launch().get();
        // The scan property must be set; each comma-separated signature is scanned in turn, and
        // resume reopens the preview before the next one.
        for (String signature : System.getProperty("scan").split(",")) {
            System.out.println(signature + ": " + scan(activity, signature));
            resume(activity);
        }
    }

    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("kg.flyer.apps.bouncer");
    }

    static ActivityController<MainActivity> launch() throws Exception {
        // Each launch starts a new server on a port the system picks (port 0), so this also
        // replaces any verify.server value an earlier test left behind.
        System.setProperty("verify.server", "http://127.0.0.1:" + VerifyService.start().getAddress().getPort() + "/");
        // Adding camera 0 with default info gives the scanner a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        startPreview(app.get());
        return app;
    }

    static DecoratedBarcodeView scanner(Activity activity) {
        return activity.findViewById(R.id.barcode_scanner);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 10 s; the assertion fails the test once the deadline passes,
        // and each round runs queued main-looper tasks so posted work can make the condition true.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void startPreview(Activity activity) throws Exception {
        BarcodeView preview = scanner(activity).getBarcodeView();
        // The framing rect appears only after layout and camera setup, which marks the point where
        // the surface can be announced.
        waitFor(() -> preview.getPreviewFramingRect() != null);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // The fake holder's surfaceChanged is emitted by hand with the view's own size, so
        // BarcodeView treats the surface as ready and starts the preview.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
        waitFor(preview::isPreviewActive);
    }

    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects views whose text matches the label and clicks the first one; if none matches,
        // get(0) throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void resume(Activity activity) throws Exception {
        click(activity, "Продолжить");
        startPreview(activity);
    }

    static Camera camera(Activity activity) throws Exception {
        // getCameraManager is not public, so reflection is used to reach the android Camera that
        // the shadow controls.
        Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        return ((CameraManager) manager.invoke(scanner(activity).getBarcodeView().getCameraInstance())).getCamera();
    }

    static String scan(Activity activity, String text) throws Exception {
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect rect = scanner(activity).getBarcodeView().getPreviewFramingRect();
        // The matrix is sized to the framing rect, so code coordinates map one-to-one onto rect
        // pixels after subtracting rect.left and rect.top.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, rect.width(), rect.height());
        // A 4:2:0 frame holds a width*height luminance plane followed by half that again of
        // chroma; for example, 640x480 gives 460800 bytes, and only the first 307200 are written.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (rect.contains(x, y) && code.get(x - rect.left, y - rect.top) ? 0 : 255);
        // The shadow keeps a one-shot callback: clear it, or the code is read twice.
        Field callback = ShadowCamera.class.getDeclaredField("previewCallback");
        callback.setAccessible(true);
        // Waits until the scanner has registered its one-shot callback, so the frame is delivered
        // only when a frame is being asked for.
        waitFor(() -> callback.get(shadowOf(camera)) != null);
        ImageView preview = activity.findViewById(R.id.barcodePreview);
        // The current drawable is kept so that a change can signal that the scanned result has
        // been shown.
        Object before = preview.getDrawable();
        shadowOf(camera).invokePreviewCallback(frame);
        camera.setOneShotPreviewCallback(null);
        // Once the barcodePreview image changes, the result has been handled and the status view
        // holds the verdict.
        waitFor(() -> preview.getDrawable() != before);
        return scanner(activity).getStatusView().getText().toString();
    }
}
