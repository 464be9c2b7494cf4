/*
 * Lets the user pick a name (FIO) from a list fetched from the auth server, then reloads product
 * data for that choice. onCreate takes the server base URL from the intent and loads the stored
 * login and password through AuthData. Only if both succeed does getFioList run. getFioList posts
 * the credentials on a background thread and parses an "ok."-prefixed reply into names. makeTable
 * then turns each name into a button on the UI thread. Tapping a new name stores it through
 * FioData, clears ActivityMain.products and refills it from the XLS and CSV loaders.
 */
package ru.zalvadex.arc.barcode1c;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.CopyOnWriteArrayList;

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

public class ActivitySelectFio extends AppCompatActivity {
    Activity activity;
    AnimationDrawable animationDrawable;
    ImageView animationView;
    /**
     * Base URL from the "authServer" intent extra; endpoint paths such as "/getfiolist" are
     * appended to it as they are.
     */
    String authServer;
    /**
     * Message view handed to ActivityGet1cData.parseXLS when a name is picked.
     */
    TextView msgView;
    String TAG = "selectfio";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_select_fio);
        msgView = findViewById(R.id.msgfio);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            authServer = extras.getString("authServer");
        }
        Log.i(TAG,"authServer: " + authServer);
        // With no server there is nothing to query, so the screen stays empty after the message.
        if (authServer == null) {
            ActivityMain.staticMsg(activity,"Не задан authServer!");
            return;
        }
        // readAuthDataFromFile returns "" on success and fills AuthData.login and passwd, which
        // getFioList sends; any other text describes the failure and is appended to the message.
        String authData = AuthData.readAuthDataFromFile();
        if (!authData.isEmpty()) {
            ActivityMain.staticMsg(activity, "Повторите аутентификацию на сервере." + authData);
            return;
        }
        getFioList();
    }
    /**
     * Both animation helpers post to the UI thread, so they may be called from the worker thread.
     * This one must run before stopInetAnimation, which uses the fields it sets.
     */
    private void startInetAnimation() {
        runOnUiThread(() -> {
            animationView = findViewById(R.id.animationView);
            animationView.setBackgroundResource(R.drawable.inetconnection);
            animationDrawable = (AnimationDrawable) animationView.getBackground();
            animationDrawable.start();
        });
    }

    /**
     * Swaps in R.drawable.empty and casts it, so that resource must also be an animation-list, or
     * the cast fails on the UI thread.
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
     * Runs the request on a new thread because a network call on the main thread is not allowed.
     * Every outcome, including exceptions, stops the animation and reports through
     * ActivityMain.staticMsg.
     */
    private void getFioList() {
        startInetAnimation();
        Runnable runnable = () -> {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(authServer + "/getfiolist");
                Log.i(TAG,"post to:" + post.getURI().toString());

                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                entityBuilder.addTextBody("login", AuthData.login, ContentType.TEXT_PLAIN.withCharset("UTF-8"));
                entityBuilder.addTextBody("passwd", AuthData.passwd, ContentType.TEXT_PLAIN.withCharset("UTF-8"));

                HttpEntity entity = entityBuilder.build();
                post.setEntity(entity);

                // For an https URL, the "https" scheme is registered on port 443 with the
                // library's default SSL socket factory on this fresh client.
                if (authServer.startsWith("https://"))
                    client.getConnectionManager()
                            .getSchemeRegistry()
                            .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                Log.i(TAG,"making http post");
                HttpResponse response = client.execute(post);
                Log.i(TAG,"response code:" + response.getStatusLine().getStatusCode());
                HttpEntity httpEntity = response.getEntity();
                String result = EntityUtils.toString(httpEntity);
                stopInetAnimation();
                // The prefix check ignores case. For example, "OK.Ivanov!Petrov" leaves
                // "Ivanov!Petrov" after substring(3) and splits into two names. Trailing empty
                // pieces are dropped by split, but a bare "ok." yields one empty name.
                if (result.toLowerCase().startsWith("ok.")) {
                    String fromserver = result.substring(3);
                    String[] fios = fromserver.split("!");
                    Log.i(TAG,"ФИО получены:" + fromserver + ", length:" + fios.length);
                    makeTable(fios);
                    ActivityMain.staticMsg(activity,"ФИО получены с сервера.");
                }
                else {
                    // Toast needs the UI thread; the same status and body also go to staticMsg.
                    runOnUiThread(() ->
                            Toast.makeText(this,
                                    "Status:" + response.getStatusLine().getStatusCode() + "; " + "len=0;" + result, Toast.LENGTH_LONG)
                                    .show()
                    );
                    ActivityMain.staticMsg(activity,"status:" + response.getStatusLine().getStatusCode() + "; " + "len=0;" + " result:" + result);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // Stops the animation on failure too, so it does not keep running after an error.
                stopInetAnimation();
                ActivityMain.staticMsg(activity,"Ошибка соединения:" + e.getMessage());
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Builds one row per name inside the UI-thread runnable, because views may only be touched
     * there. Rows are appended to whatever the table already holds.
     */
    private void makeTable(String[] fios) {
        runOnUiThread(() -> {
            TableLayout dynamicTableLayout = findViewById(R.id.dynamic_table_layout);

            // Button ids run from 20 upward, so three names get ids 20, 21 and 22.
            for (int i = 0, id = 20; i < fios.length; i++, id++) {
                TableRow row = new TableRow(this);

                Button button = new Button(this);
                button.setId(id); // Set a unique ID
                button.setText(fios[i]);
                button.setTextColor(Color.BLACK);
                button.setPadding(5, 5, 5, 5);

                button.setOnClickListener(view -> {
                    String fio = ((Button) view).getText().toString();
                    // Tapping the already selected name does nothing, which avoids reloading the
                    // same data.
                    if (FioData.fio == null || !FioData.fio.equals(fio)) {
                        FioData.fio = fio;
                        FioData.saveFio(fio);
                        ActivityMain.staticMsg(activity, "Выбран " + fio);
                        // Products are replaced with a new empty list before parseXLS and loadCSV
                        // refill it for the new name.
                        ActivityMain.products = new CopyOnWriteArrayList<>();
                        ActivityGet1cData.parseXLS(this, msgView);
                        ActivityMain.loadCSV(this);
                    }
                });

                row.addView(button);
                dynamicTableLayout.addView(row);
            }
        });
    }


}
