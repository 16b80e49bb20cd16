/*
 * Verifies a scanned code's signature against a remote service and shows the verdict on the
 * scanner screen. On a background thread it POSTs a JSON body with action "verifyAccount" and the
 * signature, and returns the response text, or "Error: " plus the exception text if anything
 * fails. Back on the UI thread, onPostExecute parses that text as JSON and writes a valid/invalid
 * message into the barcode view's status line, then shows the scanned frame with its result
 * points.
 */
package kg.flyer.apps.bouncer;

import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class HTTPRequestTask extends AsyncTask<String, String, String> {

    private final BarcodeResult result;
    private final DecoratedBarcodeView view;
    private final ImageView preview;
    private final String signature;

    public HTTPRequestTask(BarcodeResult result, DecoratedBarcodeView view, ImageView preview, String signature) {
        this.result = result;
        this.view = view;
        this.preview = preview;
        this.signature = signature;
    }

    @Override
    protected String doInBackground(String... params) {
        // A "verify.server" system property, when set, replaces the default endpoint URL.
        String server = System.getProperty("verify.server", "https://verify.example/api/");

        String response = "";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(server);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            // Body shape: {"action":"verifyAccount","data":{"signature":...}}, encoded as UTF-8.
            conn.getOutputStream().write(
                    new JSONObject().put("action", "verifyAccount")
                            .put("data", new JSONObject().put("signature", signature))
                            .toString().getBytes("UTF-8"));

            // For an HTTP error status, getInputStream throws an IOException, so the caller gets
            // the "Error: " text instead of the server's error body.
            BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line=br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
            response = sb.toString();
        }
        catch(Exception exception) {
            response = "Error: " + exception.toString();
        }
        finally {
            // Runs on success and on failure; conn stays null only if the URL or openConnection
            // step failed.
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        try {
            JSONObject obj = new JSONObject(response);
            // A message is built only when status is 0 and result.valid is true; any other status
            // or valid=false shows the invalid text.
            if (obj.getInt("status") == 0 && obj.getJSONObject("result").getBoolean("valid")){
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("ru"));
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Bishkek"));
                view.setStatusText("Действителен: №" + obj.getJSONObject("result").getJSONObject("info").getString("subject") + ", " +
                        obj.getJSONObject("result").getJSONObject("info").getString("service") + ", почта " +
                        obj.getJSONObject("result").getJSONObject("info").getString("recipient")  + ", срок действя от " +
                        sdf.format(new Date(Long.parseLong(obj.getJSONObject("result").getJSONObject("info").getString("issued")) * 1000)) +
                        " до " +
                        sdf.format(new Date(Long.parseLong(obj.getJSONObject("result").getJSONObject("info").getString("expiration")) * 1000)) + ".");
            }
            else
                view.setStatusText("Недействителен!");
        } catch (JSONException e) {
            // Reached when the text is not JSON (including the "Error: ..." string from
            // doInBackground) or a required key is missing, so the raw text is shown as the
            // status.
            view.setStatusText(response);
        }
        // Runs after every outcome, since all paths above end normally.
        preview.setImageBitmap(result.getBitmapWithResultPoints(Color.YELLOW));
    }
}
