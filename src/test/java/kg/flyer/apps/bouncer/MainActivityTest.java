/*
 * Drives MainActivity under Robolectric through the static helpers of ScannerHost. Each test
 * launches the activity against a local verify server, then feeds it key events, button clicks or
 * synthetic QR frames. It checks the resulting status text, camera release, screen switches or
 * flash mode.
 */
package kg.flyer.apps.bouncer;

import static kg.flyer.apps.bouncer.ScannerHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesOnTheScannerAndFinishesWhenStopped() throws Exception {
        assertEquals(MainActivity.class.getName(), launcherIntent().getComponent().getClassName());
        // The controller walks the lifecycle through pause and stop, and the activity must report
        // that it is finishing once stopped.
        assertTrue(launch().pause().stop().get().isFinishing());
    }

    @Test
    public void scansPassesAndShowsTheirVerdicts() throws Exception {
        MainActivity activity = launch().get();
        assertEquals("Действителен: №1001, Концерт, почта aida@mail.kg, срок действя от 15/11/2023 04:13 до 18/05/2033 09:33.",
                scan(activity, "PASS-2024-0001"));
        // After a verdict the preview is stopped, so each further scan first calls resume, which
        // clicks the continue button and restarts the preview.
        assertFalse(scanner(activity).getBarcodeView().isPreviewActive());
        resume(activity);
        assertEquals("Недействителен!", scan(activity, "PASS-2023-0002"));
        resume(activity);
        // Pointing verify.server at port 1 on loopback makes the request fail, and the activity is
        // expected to report a status starting with "Error: ".
        System.setProperty("verify.server", "http://127.0.0.1:1/");
        assertTrue(scan(activity, "PASS-2024-0001").startsWith("Error: "));
    }

    @Test
    public void pauseReleasesTheCameraAndResumeStartsIt() throws Exception {
        MainActivity activity = launch().get();
        Camera camera = camera(activity);
        click(activity, "Пауза");
        // Polled, with the main looper idled between tries, until the shadow camera reports
        // release or waitFor's ten-second limit fails the test.
        waitFor(() -> shadowOf(camera).isReleased());
        resume(activity);
    }

    @Test
    public void backKeyOpensTheMainScreenWhoseButtonBringsTheScannerBack() throws Exception {
        MainActivity activity = launch().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(activity, "Сканировать");
        // Returning to the scanner opens a fresh preview, which must be running before scan can
        // hand it a frame.
        startPreview(activity);
        assertEquals("Недействителен!", scan(activity, "PASS-0000"));
    }

    @Test
    public void volumeKeysSwitchTheTorch() throws Exception {
        MainActivity activity = launch().get();
        Camera camera = camera(activity);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Polled rather than checked once, so the flash change has time to reach the camera
        // parameters while the main looper is idled.
        waitFor(() -> camera.getParameters().getFlashMode().equals("on"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitFor(() -> camera.getParameters().getFlashMode().equals("off"));
    }
}
