/*
 * Hosts a continuous barcode scanner and sends each decoded text to HTTPRequestTask for
 * verification. A decoded result pauses scanning, so one code triggers one request. The back key
 * swaps the layout to activity_main instead of leaving the activity, and loadScanner swaps it
 * back. After each swap, barcodeView is looked up again and decoding restarts.
 */
package kg.flyer.apps.bouncer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeView;

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            String signature = result.getText();
            // A decode without text is ignored and scanning keeps running.
            if(signature != null){
                // Prevent duplicate scans
                barcodeView.pause();
                // Scanning stays paused after this until resume is called, for example by
                // resume(View) or onResume.
                new HTTPRequestTask(result, barcodeView, (ImageView) findViewById(R.id.barcodePreview), signature).execute();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {}
    };

    public void loadScanner(View view) {
        setContentView(R.layout.continuous_scan);
        // The lookup is needed because the previous layout, and the view it held, was replaced by
        // setContentView.
        barcodeView = (DecoratedBarcodeView)findViewById(R.id.barcode_scanner);
        barcodeView.resume();
        barcodeView.decodeContinuous(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.continuous_scan);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeView.resume();
        barcodeView.decodeContinuous(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        setContentView(R.layout.continuous_scan);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeView.resume();
        barcodeView.decodeContinuous(callback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        barcodeView.pause();
        // Finishing here ends the activity whenever it is no longer visible.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    public void pause(View view){
        barcodeView.pause();
    }

    public void resume(View view){
        barcodeView.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumed here so the back key swaps layouts through onBackPressed and never reaches
            // the default handling.
            onBackPressed();
            return true;
        }
        // Other keys go to the scanner view first; the activity handles one only when that returns
        // false.
        return barcodeView.onKeyDown(keyCode, event) ||
                super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Pausing first stops the camera before its view is taken off screen; barcodeView still
        // refers to that detached view until loadScanner runs.
        barcodeView.pause();
        setContentView(R.layout.activity_main);
    }
}
