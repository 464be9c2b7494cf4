/*
 * Lets the user enter a login and password, checks them against the auth server and, if the server
 * accepts them, passes them to AuthData.saveAuthData. onCreate takes the server base URL from the
 * "authServer" intent extra, fills the fields from AuthData when a saved pair can be read, and
 * wires the button to checkAuth. checkAuth starts a frame animation on the UI thread, then posts
 * both values as a multipart form to "/checkauth" on a worker thread. Every path that ends the
 * worker stops the animation, and the user hears back through runOnUiThread toasts and
 * ActivityMain.staticMsg.
 */
package ru.zalvadex.arc.barcode1c;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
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

public class ActivityAuth extends AppCompatActivity {
    Activity activity;
    /**
     * Built from the runtime class, so a subclass would log under its own name.
     */
    String TAG = getClass().getName();

    TextView msgView;
    EditText fio;
    EditText login;
    EditText passwd;
    /**
     * Base URL from the intent extra. Endpoints are appended with no separator, so a value ending
     * in "/" yields a double slash such as "X//checkauth".
     */
    String authServer;

    ImageView animationView;
    AnimationDrawable animationDrawable;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_auth);

        msgView = findViewById(R.id.msg);

        login = findViewById(R.id.login);
        passwd = findViewById(R.id.passwd);

        fio = findViewById(R.id.fio);

        // getExtras is null when the activity is started without extras, and authServer then stays
        // null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            authServer = extras.getString("authServer");
        }

        Log.i(TAG, "authServer: " + authServer);
        // Returning here skips the button wiring, so checkAuth can only run with a non-null
        // authServer.
        if (authServer == null) {
            ActivityMain.staticMsg(activity, "Не задан authServer!");
            runOnUiThread(() -> { Toast.makeText(this, "Error: authServer=null!", Toast.LENGTH_LONG).show(); });
            return;
        }

        // an empty result means the saved credentials were read successfully
        if (AuthData.readAuthDataFromFile().isEmpty()) {
            login.setText(AuthData.login);
            passwd.setText(AuthData.passwd);
        }

        // This is the only trigger for checkAuth, and every click starts a new request thread.
        Button checksavebutton = findViewById(R.id.checksavebutton);
        checksavebutton.setOnClickListener(l -> { checkAuth(); });

    }

    /**
     * The view is looked up here, not in onCreate. The cast needs inetconnection to be an
     * animation-list drawable.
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
     * Needs startInetAnimation to have set both fields first. checkAuth calls it on the UI thread
     * before starting the worker, so those fields are set before this queued runnable runs. The
     * empty drawable is cast too, so it must also be an animation-list.
     */
    private void stopInetAnimation() {
        runOnUiThread(() -> {
            animationDrawable.stop();
            animationView.setBackgroundResource(R.drawable.empty);
            animationDrawable = (AnimationDrawable) animationView.getBackground();
            animationDrawable.start();
        });
    }

    private void checkAuth() {
        Log.i(TAG, "entry");

        // Runs on the click's UI thread, so runOnUiThread inside it runs at once, before the
        // worker starts.
        startInetAnimation();

        Runnable runnable = () -> {

            try {

                // A new client is made for each check, so no connection state carries over between
                // clicks.
                HttpClient client = new DefaultHttpClient();

                HttpPost post = new HttpPost(authServer + "/checkauth");
                Log.i(TAG, "post to:" + post.getURI().toString());

                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                entityBuilder.setCharset(StandardCharsets.UTF_8);
                // The fields are read on the worker thread when the request is built, so the form
                // holds whatever was typed at that moment.
                entityBuilder.addTextBody("login", login.getText().toString(),
                        ContentType.TEXT_PLAIN.withCharset("UTF-8"));

                entityBuilder.addTextBody("passwd", passwd.getText().toString(),
                        ContentType.TEXT_PLAIN.withCharset("UTF-8"));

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
                // Reads the whole response body into a string, using the entity's charset.
                String result = EntityUtils.toString(httpEntity);
                Log.i(TAG, "response:" + result);

                // Stopped before the result is judged, so the animation ends on both the accept
                // and reject paths.
                stopInetAnimation();

                // The check is a case-insensitive prefix match, so "OK" and "ok: saved" are
                // accepted and "not ok" is rejected.
                if (result.toLowerCase(Locale.ROOT).startsWith("ok")) {
                    String err = AuthData.saveAuthData(login.getText().toString(), passwd.getText().toString());
                    // saveAuthData reports success with an empty string and anything else is an
                    // error text. The toast below is shown in both cases.
                    if (err.isEmpty()) {
                        ActivityMain.staticMsg(activity, "Данные аутентификации проверены и сохранены.");
                    } else {
                        ActivityMain.staticMsg(activity, "checkauth err:" + err);
                    }

                    runOnUiThread(() -> {
                        Toast.makeText(this,"Данные проверены.", Toast.LENGTH_LONG).show();
                    });

                    Log.i(TAG, "return true");
                    return;
                } else {
                    // Shows the raw status and body, e.g. "Status:401; result:denied", and then
                    // reports bad credentials.
                    runOnUiThread(() -> { Toast.makeText(this,"Status:" + response.getStatusLine().getStatusCode() +
                            "; result:" + result, Toast.LENGTH_LONG).show(); });
                    Log.i(TAG, "return false");

                    ActivityMain.staticMsg(activity, "Неверные login/passwd");

                    return;
                }


            } catch (Exception e) {
                e.printStackTrace();
                stopInetAnimation();
                runOnUiThread(() -> { Toast.makeText(this,"Ошибка соединения:" + e.getMessage(), Toast.LENGTH_LONG).show(); });
                Log.i(TAG, "return");
                return;
            }
        };

        // Android forbids network calls on the main thread, so the request runs on a plain
        // background thread.
        new Thread(runnable).start();
    }

}
