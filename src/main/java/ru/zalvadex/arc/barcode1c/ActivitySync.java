/*
 * Syncs a photo (jpg) and a note (txt) per product barcode between app storage and the auth
 * server. onCreate reads the server URL from the intent and the login and password from
 * authdata.txt. Only after both succeed does it wire the sync button. sync walks
 * ActivityMain.products on a background thread. For each file type it downloads from the server
 * when the local file is missing and the server allows it, then offers any existing local file for
 * upload. Each of the four request methods builds its own client and sends a multipart POST with
 * the credentials. All screen updates go through runOnUiThread.
 */
package ru.zalvadex.arc.barcode1c;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class ActivitySync extends AppCompatActivity {
    TextView msg;
    /**
     * Server base URL from the intent extra; endpoint paths are appended to it directly.
     */
    String authServer;
    static byte[] buffer = new byte[20000000];
    /**
     * Read from the first two lines of authdata.txt and sent with every request.
     */
    String login, passwd;
    String authFilename;
    String TAG = getClass().getName();
    AnimationDrawable animationDrawable;
    ImageView animationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        msg = findViewById(R.id.msg);

        // The same file that AuthData writes, under the app's private files directory.
        authFilename = getFilesDir().getAbsolutePath() + "/authdata.txt";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            authServer = extras.getString("authServer");
        }
        Log.i(TAG,"authServer: " + authServer);
        // Without a server, the method returns before the sync button gets its listener.
        if (authServer == null) {
            setMsg("Не задан authServer!");
            runOnUiThread(() ->
                    Toast.makeText(this,
                            "Error: authServer=null!", Toast.LENGTH_LONG)
                            .show()
            );
            return;
        }
        try {
            List<String> authfiledata;
            // The file must have at least two lines: line one is the login, line two the password.
            // A missing file throws and lands in the catch below.
            if ((authfiledata = Files.readAllLines(Paths.get(authFilename))) != null && authfiledata.size() >= 2) {
                login = authfiledata.get(0);
                passwd = authfiledata.get(1);
            } else {
                setMsg("Повторите аутентификацию на сервере. authfile испорчен.");
                return;
            }
        }
        catch (Exception e) {
            setMsg("Не заданы login/passwd на сервере. Err:" + e.getMessage());
            e.printStackTrace();
            return;
        }

        // Wired last, so a tap can only start a sync once the server and credentials are set.
        Button syncbutton = findViewById(R.id.syncbutton);
        syncbutton.setOnClickListener(l -> {
            sync();
        });
    }


    /**
     * Posts to the UI thread so the worker thread may call it. It sets the fields that
     * stopInetAnimation uses, and the posted runnables run in call order.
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
     * The cast requires R.drawable.empty to be an animation-list as well. Every server call ends
     * with this, so the animation stops after the first reply of a sync.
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
     * Routes text to the view through the UI thread, because sync and its helpers run on a worker
     * thread.
     */
    private void setMsg(String text) {
        runOnUiThread(() -> {
            msg.setText(text);
        });
    }

    /**
     * Per barcode, downloads come before uploads. A file fetched in this pass is then sent to
     * syncuploadcheck with its fresh timestamp, and the server decides whether it needs uploading.
     * Products are handled one by one; a failure for one file is reported and the loop goes on.
     */
    private void sync() {
        Log.i(TAG,"entry");
        startInetAnimation();
        Runnable runnable = () -> {
            for (Product p: ActivityMain.products) {
                String barcode = p.getBarcode();
                String dirSave = getFilesDir() + "/" + barcode;
                // The barcode becomes a path component, so the directory and both file paths are
                // checked to resolve inside the files directory. A barcode such as "../x" resolves
                // outside and is skipped.
                if (!isInsideFilesDir(dirSave)
                        || !isInsideFilesDir(dirSave + "/" + barcode + ".jpg")
                        || !isInsideFilesDir(dirSave + "/" + barcode + ".txt")) {
                    Log.e(TAG, "invalid barcode: " + barcode);
                    continue;
                }
                Log.i(TAG, "file " + dirSave + "/" + barcode + ".jpg exists=" + Files.exists(Paths.get(dirSave + "/" + barcode + ".jpg")));
                // Only a missing file is fetched; an existing local copy is never overwritten by a
                // download.
                if (!Files.exists(Paths.get(dirSave + "/" + barcode + ".jpg"))) {
                    // file does not exist
                    if (syncdownloadcheck(barcode, "jpg"))
                        syncdownload(dirSave, barcode, "jpg");
                }
                Log.i(TAG, "file " + dirSave + "/" + barcode + ".txt exists=" + Files.exists(Paths.get(dirSave + "/" + barcode + ".txt")));
                if (!Files.exists(Paths.get(dirSave + "/" + barcode + ".txt"))) {
                    // file does not exist
                    if (syncdownloadcheck(barcode, "txt"))
                        syncdownload(dirSave, barcode, "txt");
                }
                // Checked again after the download step, so a file just saved is also offered for
                // upload.
                if (Files.exists(Paths.get(dirSave + "/" + barcode + ".jpg"))) {
                    if (syncuploadcheck(dirSave, barcode, "jpg")) {
                        syncupload(dirSave, barcode, "jpg");
                    }
                }
                if (Files.exists(Paths.get(dirSave + "/" + barcode + ".txt"))) {
                    if (syncuploadcheck(dirSave, barcode, "txt")) {
                        syncupload(dirSave, barcode, "txt");
                    }
                }
            }
            setMsg("Синхронизация завершена.");
        };
        new Thread(runnable).start();
    }

    /**
     * Compares canonical paths, which resolves "..". The separator is appended so the files
     * directory itself and a sibling such as ".../files2" fail the prefix test. An IOException
     * counts as outside.
     */
    private boolean isInsideFilesDir(String path) {
        try {
            String base = getFilesDir().getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true only when the reply body starts with "candownload", case-insensitively. Any
     * exception, such as a network error, returns false, so the file is skipped.
     */
    private boolean syncdownloadcheck(String barcode, String suffix) {
        String tag = barcode + "." + suffix + ": ";
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(authServer + "/syncdownloadcheck");
            Log.i(TAG,tag + "post to:" + post.getURI().toString());

            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            entityBuilder.addTextBody("login", login, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            entityBuilder.addTextBody("passwd", passwd, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            entityBuilder.addTextBody("barcode", barcode);
            entityBuilder.addTextBody("suffix", suffix);

            HttpEntity entity = entityBuilder.build();
            post.setEntity(entity);

            if (authServer.startsWith("https://"))
                client.getConnectionManager()
                        .getSchemeRegistry()
                        .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            Log.i(TAG,tag + "making http post");
            HttpResponse response = client.execute(post);
            Log.i(TAG,tag +"response code:" + response.getStatusLine().getStatusCode());
            HttpEntity httpEntity = response.getEntity();
            String result = EntityUtils.toString(httpEntity);
            Log.i(TAG,tag + "response:" + result);
            stopInetAnimation();
            // Locale.ROOT keeps the lower-casing the same on every device language.
            if (result.toLowerCase(Locale.ROOT).startsWith("candownload")) {
                setMsg("downloading " + barcode + "." + suffix);
                Log.i(TAG,tag + "return true");
                return true;
            }
            else
                setMsg("no " + barcode + "." + suffix + " for download.");
            Log.i(TAG,tag + "return false");
            return false;
        }
        catch (Exception e) {
            String err = "Error: " + e.getMessage();
            runOnUiThread(() -> this.msg.setText(err));
            Log.e(TAG,tag + err);
            return false;
        }

    }

    /**
     * Saves the reply body as dirSave/barcode.suffix. The directory is created on first use. Only
     * status 200 writes a file.
     */
    private void syncdownload(String dirSave, String barcode, String suffix) {
        String tag = barcode + "." + suffix + ": ";
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(authServer + "/syncdownload");
            Log.i(TAG,tag + "post to:" + post.getURI().toString());

            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            entityBuilder.addTextBody("login", login, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            entityBuilder.addTextBody("passwd", passwd, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            entityBuilder.addTextBody("barcode", barcode);
            entityBuilder.addTextBody("suffix", suffix);

            HttpEntity entity = entityBuilder.build();
            post.setEntity(entity);

            if (authServer.startsWith("https://"))
                client.getConnectionManager()
                        .getSchemeRegistry()
                        .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            Log.i(TAG,tag + "making http post");
            HttpResponse response = client.execute(post);
            Log.i(TAG,tag + "response code:" + response.getStatusLine().getStatusCode());
            HttpEntity httpEntity = response.getEntity();
            // an error answer's body is no photo or note
            if (response.getStatusLine().getStatusCode() != 200) {
                setMsg(barcode + "." + suffix + " download failed.");
                return;
            }

            (new File(dirSave)).mkdirs();

            // The content length is -1 when the server does not send one.
            long size = httpEntity.getContentLength();
            try (FileOutputStream fos = new FileOutputStream(dirSave + "/" + barcode + "." + suffix);
                 InputStream in = httpEntity.getContent()) {
                int len = 0;
                // Holds up to one read's worth of data per call; each read may return fewer bytes.
                byte[] buffer = new byte[40960000];
                // a size of -1, a body of unknown length (chunked), is read to its end
                while (size != 0) {
                    len = in.read(buffer);
                    if (len < 0)
                        break;
                    fos.write(buffer, 0, len);
                    // With a known length the loop stops when size reaches 0. For example, 5000
                    // bytes read as 4096 and then 904 leave 0. With -1 the count only goes further
                    // negative, so the loop ends when read returns -1.
                    size -= len;
                }
            }
            // Logs the remaining count: 0 after a complete known-length body, negative after an
            // unknown-length one.
            Log.i(TAG,tag + "file saved, size=" + size);
            stopInetAnimation();

        }
        catch (Exception e) {
            // a download cut short leaves no part of the file, or the next pass would upload it
            new File(dirSave + "/" + barcode + "." + suffix).delete();
            // Reported on screen and in the log; sync then moves on to the next step.
            String err = "Error: " + e.getMessage();
            runOnUiThread(() -> this.msg.setText(err));
            Log.e(TAG,tag + err);
        }
    }

    /**
     * Sends the file's last-modified time so the server can compare it with its own copy. Returns
     * true only for a reply starting with "needupload"; errors return false.
     */
    private boolean syncuploadcheck(String dirSave, String barcode, String suffix) {
        String tag = barcode + "." + suffix + ": ";
        try {
            HttpClient client = new DefaultHttpClient();

            // Milliseconds since the epoch, sent below as a decimal string.
            long ts = (new File(dirSave + "/" + barcode + "." + suffix)).lastModified();
            HttpPost post = new HttpPost(authServer + "/syncuploadcheck");
            Log.i(TAG,tag + "post to:" + post.getURI().toString());

            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            entityBuilder.addTextBody("login", login, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            entityBuilder.addTextBody("passwd", passwd, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            entityBuilder.addTextBody("barcode", barcode);
            entityBuilder.addTextBody("suffix", suffix);
            entityBuilder.addTextBody("ts", "" + ts);

            HttpEntity entity = entityBuilder.build();
            post.setEntity(entity);

            if (authServer.startsWith("https://"))
                client.getConnectionManager()
                        .getSchemeRegistry()
                        .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            Log.i(TAG,tag + "making http post");
            HttpResponse response = client.execute(post);
            Log.i(TAG,tag + "response code:" + response.getStatusLine().getStatusCode());
            HttpEntity httpEntity = response.getEntity();
            String result = EntityUtils.toString(httpEntity);
            Log.i(TAG,tag + "response:" + result);
            stopInetAnimation();

            if (result.toLowerCase(Locale.ROOT).startsWith("needupload")) {
                setMsg("downloading " + barcode + "." + suffix);
                Log.i(TAG,tag + "return true");
                return true;
            }
            else
                setMsg(barcode + "." + suffix + " no need for upload.");
            Log.i(TAG,tag + "return false");
            return false;
        }
        catch (Exception e) {
            String err = "Error: " + e.getMessage();
            runOnUiThread(() -> this.msg.setText(err));
            Log.e(TAG,tag + err);
            return false;
        }

    }

    /**
     * Sends the whole file as the multipart part "file", together with its last-modified time. A
     * reply starting with "ok", in any case, counts as success.
     */
    private void syncupload(String dirSave, String barcode, String suffix) {
        String tag = barcode + "." + suffix + ": ";
        try {
            HttpClient client = new DefaultHttpClient();

            // Same timestamp source as syncuploadcheck, so the server gets the value it just
            // compared.
            long ts = (new File(dirSave + "/" + barcode + "." + suffix)).lastModified();
            HttpPost post = new HttpPost(authServer + "/syncupload");
            Log.i(TAG,tag + "post to:" + post.getURI().toString());

            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            entityBuilder.addTextBody("login", login, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            entityBuilder.addTextBody("passwd", passwd, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            entityBuilder.addTextBody("barcode", barcode);
            entityBuilder.addTextBody("suffix", suffix);
            entityBuilder.addTextBody("ts", "" + ts);
            entityBuilder.addBinaryBody("file", new File(dirSave + "/" + barcode + "." + suffix));

            HttpEntity entity = entityBuilder.build();
            post.setEntity(entity);

            if (authServer.startsWith("https://"))
                client.getConnectionManager()
                        .getSchemeRegistry()
                        .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            Log.i(TAG,tag + "making http post");
            HttpResponse response = client.execute(post);
            Log.i(TAG,tag + "response code:" + response.getStatusLine().getStatusCode());
            HttpEntity httpEntity = response.getEntity();
            String result = EntityUtils.toString(httpEntity);
            Log.i(TAG,tag + "response:" + result);
            stopInetAnimation();

            // Either outcome is only reported; nothing is retried.
            if (result.toLowerCase(Locale.ROOT).startsWith("ok")) {
                String msg = "upload done: " + barcode + "." + suffix;
                setMsg(msg);
                Log.i(TAG,tag + msg);
            }
            else {
                String msg = barcode + "." + suffix + " upload failed.";
                setMsg(msg);
                Log.i(TAG,tag + msg);
            }
        }
        catch (Exception e) {
            String err = "Error: " + e.getMessage();
            runOnUiThread(() -> this.msg.setText(err));
            Log.e(TAG,tag + err);
        }
    }

}
