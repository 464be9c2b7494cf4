/*
 * Uploads the scanned-data CSV to the auth server as soon as the activity is created. onCreate
 * gets the CSV path from ActivityMain.saveCSV, the server base URL from the "authServer" extra,
 * and the login and password from authdata.txt in the app's files directory. If any of these is
 * missing, it stops with a message from setMsg and sends nothing. uploadScannedData then posts a
 * multipart form to "/csvupload" on a worker thread. The form holds the credentials, FioData.fio,
 * the file's timestamp and the file. The result is reported through setMsg and
 * ActivityMain.staticMsg.
 */
package ru.zalvadex.arc.barcode1c;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ActivityCsvUpload extends AppCompatActivity {

    Activity activity;
    /**
     * A fixed tag, unlike ActivityAuth, which uses its class name.
     */
    String TAG = "arcdeb";

    String authFilename;
    /**
     * File path returned by ActivityMain.saveCSV. It is used both as the upload body and as the
     * source of the "ts" value.
     */
    String csv;
    String login;
    String passwd;

    String authServer;

    TextView msg;

    ImageView animationView;
    AnimationDrawable animationDrawable;

    List<String> authfiledata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_scanned_data);
        activity = this;

        msg = findViewById(R.id.msg);

        // This call comes first, so it runs even when a later check stops the upload.
        csv = ActivityMain.saveCSV(this);

        if (csv == null) {
            setMsg("CSV is null");
            return;
        }

        // Built from the app-private files directory, so the path depends only on the installed
        // app.
        authFilename = getFilesDir().getAbsolutePath() + "/authdata.txt";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            authServer = extras.getString("authServer");
        }

        Log.i(TAG, "authServer: " + authServer);
        if (authServer == null) {
            setMsg("Не задан authServer!");
            runOnUiThread(() -> {
                Toast.makeText(this, "Error: authServer=null!", Toast.LENGTH_LONG).show();
            });
            return;
        }

        // the auth file holds the login on the first line and the password on the second
        try {
            // readAllLines throws when the file is missing or unreadable, and the catch below
            // reports that as missing credentials.
            authfiledata = Files.readAllLines(Paths.get(authFilename));
            // Only the first two lines are used, so any further lines are ignored.
            if (authfiledata == null || authfiledata.size() < 2) {
                setMsg("Повторите аутентификацию на сервере. authfile испорчен.");
                return;
            }
            login = authfiledata.get(0);
            passwd = authfiledata.get(1);
        } catch (Exception e) {
            setMsg("Не заданы login/passwd на сервере. Err:" + e.getMessage());
            e.printStackTrace();
            return;
        }

        // Logs under ActivityMain.TAG, not this class's TAG.
        Log.d(ActivityMain.TAG, "auth data retrieved;");

        // Reached only when the csv path, the authServer value and both credential lines are all
        // present.
        uploadScannedData();
    }

    /**
     * The cast requires inetconnection to be an animation-list drawable.
     */
    private void startInetAnimation() {
        runOnUiThread(() -> {
            animationView =  findViewById(R.id.animationView);
            animationView.setBackgroundResource(R.drawable.inetconnection);
            animationDrawable = (AnimationDrawable) animationView.getBackground();
            animationDrawable.start();
        });
    }

    /**
     * Relies on startInetAnimation having set both fields. uploadScannedData calls it on the UI
     * thread before starting the worker, so the fields are set first.
     */
    private void stopInetAnimation() {
        runOnUiThread(() -> {
            animationDrawable.stop();
            animationView.setBackgroundResource(R.drawable.empty);
            animationDrawable = (AnimationDrawable) animationView.getBackground();
            animationDrawable.start();
        });
    }

    /**
     * Can be called from any thread because it posts to the UI thread. A null text does nothing,
     * and a missing msg view still gets the toast.
     */
    private void setMsg(String text) {
        runOnUiThread(() -> {
            if (msg != null && text != null) msg.setText(text);
            if (text != null) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        });
    }

    private void uploadScannedData() {

        startInetAnimation();

        Runnable runnable = () -> {

            try {

                // A new client is made per upload, so onCreate running again means another full
                // upload.
                HttpClient client = new DefaultHttpClient();

                HttpPost post = new HttpPost(authServer + "/csvupload");
                Log.i(TAG, "post to:" + post.getURI().toString());

                MultipartEntityBuilder entityBuilder =
                        MultipartEntityBuilder.create().setCharset( StandardCharsets.UTF_8);
                entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                entityBuilder.addTextBody("login", login,
                        ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
                entityBuilder.addTextBody("passwd", passwd,
                        ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
                entityBuilder.addTextBody("fiomatotv", FioData.fio,
                        ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
                // Sends the file's last-modified time in milliseconds as decimal text.
                // File.lastModified gives 0 if the file does not exist.
                entityBuilder.addTextBody("ts", "" + new File(csv).lastModified());

                // With no content type given, the part goes as binary data named after the file's
                // own name.
                entityBuilder.addBinaryBody("file", new File(csv));

                HttpEntity entity = entityBuilder.build();

                post.setEntity(entity);

                if (authServer.startsWith("https://")) {
                    client.getConnectionManager().getSchemeRegistry().register(
                            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                }

                Log.i(TAG, "making http post");
                HttpResponse response = client.execute(post);

                Log.i(TAG, "response code:" + response.getStatusLine().getStatusCode());
                HttpEntity httpEntity = response.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.i(TAG, "response:" + result);

                // Stopped before the result is judged, so both outcomes end the animation.
                stopInetAnimation();

                // The same case-insensitive "ok" prefix test as the auth check.
                if (result.toLowerCase(Locale.ROOT).startsWith("ok")) {
                    // The name in the message comes from FioData.fio, not from the csv path.
                    setMsg("Файл данных " + FioData.fio + ".csv передан на сервер.");
                    return;
                } else {
                    // A rejection is reported twice: on screen through setMsg, and to
                    // ActivityMain.staticMsg with an "Error:" prefix.
                    setMsg("Status:" + response.getStatusLine().getStatusCode() + "; result:" + result);
                    Log.i(TAG, "return false");

                    ActivityMain.staticMsg(activity, "Error:" + response.getStatusLine().getStatusCode() + "; result:" + result);
                    return;
                }


            } catch (Exception e) {
                e.printStackTrace();
                stopInetAnimation();
                Log.e(TAG, "Exception!" + e.getMessage());
                setMsg("Ошибка соединения:" + e.getMessage() );
                return;
            }
        };

        // A background thread is needed because Android forbids network calls on the main thread.
        new Thread(runnable).start();
    }

}
