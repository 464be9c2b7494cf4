/*
 * Downloads a spreadsheet for the selected person from the server passed in the "authServer" extra
 * and merges its rows into the shared ActivityMain.products list. onCreate checks the server
 * address, the stored credentials and the selected person in that order, and stops with a message
 * at the first failure. Only after all three pass does get1cData post the login, password and
 * person name as a multipart form on a background thread while an animation runs. A 200 answer
 * with a body replaces the saved file named after the person, parseXLS reads it into the list, and
 * loadCSV then runs on the UI thread.
 */
package ru.zalvadex.arc.barcode1c;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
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
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ActivityGet1cData extends AppCompatActivity {

    String TAG = this.getClass().getName() + ".barcode1c";
    Activity activity;
    TextView msgView;
    String authServer;
    ImageView animationView;
    /**
     * Set by startInetAnimation and read by stopInetAnimation; both touch it only on the UI
     * thread.
     */
    AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_get_1c_data);

        msgView = findViewById(R.id.msg);
        // Without extras authServer stays null and the check below ends the screen setup with a
        // message.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            authServer = extras.getString("authServer");
        }
        Log.i(TAG, "authServer: " + authServer);
        if (authServer == null){
            ActivityMain.staticMsg(activity, "Не задан authServer!");
            return;
        }
        // An empty string means success; any other text is appended to the message and stops here,
        // before any network call.
        String authErr = AuthData.readAuthDataFromFile();

        if(!authErr.isEmpty()) {
            ActivityMain.staticMsg(activity, "Повторите аутентификацию на сервере." + authErr);
            return;
        }
        // FioData.fio is used later both as a form field and as the saved file's name.
        String fioErr = FioData.readFioFile();
        if(!fioErr.isEmpty()){
            ActivityMain.staticMsg(activity, "Выберите матответственного. " + fioErr);
            return;
        }

        get1cData();


    }

    /**
     * The views are looked up here, so stopInetAnimation relies on this having run first.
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
     * The cast requires R.drawable.empty to be an animation drawable as well.
     */
    private void stopInetAnimation() {
        runOnUiThread(() -> {
            animationDrawable.stop();
            animationView.setBackgroundResource(R.drawable.empty);
            animationDrawable = (AnimationDrawable) animationView.getBackground();
            animationDrawable.start();

        });

    }

    private void get1cData() {
        // запуск задачки
        startInetAnimation();
        // All network and file work runs in this runnable on a new thread, off the main thread.
        Runnable runnable = () -> {
            HttpClient httpClient;
            HttpResponse response;
            HttpEntity multipart;
            try {
                httpClient = new DefaultHttpClient(); // creates client

                HttpPost httppost = new HttpPost(authServer + "/getlastspreadsheet");
                Log.i(TAG,"post to:"+httppost.getURI().toString());
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // Browser-compatible mode with UTF-8 sends non-ASCII text in the fields as UTF-8.
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.setCharset(StandardCharsets.UTF_8);
                builder
                        .addTextBody("login", AuthData.login, ContentType.TEXT_PLAIN.withCharset("UTF-8"))
                        .addTextBody("passwd", AuthData.passwd, ContentType.TEXT_PLAIN.withCharset("UTF-8"))
                        .addTextBody("fio", FioData.fio, ContentType.TEXT_PLAIN.withCharset("UTF-8"))
                ;

                multipart = builder.build();
                httppost.setEntity(multipart);


                // For https addresses the default SSL socket factory is registered on port 443;
                // plain http uses the client's defaults.
                if (authServer.startsWith("https://")) {
                    httpClient
                            .getConnectionManager()
                            .getSchemeRegistry()
                            .register(new Scheme(
                                    "https",
                                    SSLSocketFactory.getSocketFactory(),
                                    443));
                }
                Log.i(TAG, "making http post");

                response = httpClient.execute(httppost);
                Log.i(TAG, "response code:"+response.getStatusLine().getStatusCode());
                HttpEntity resEntity = response.getEntity();
                // The whole body is read into memory before the status is checked, so an error
                // body can be shown as text below.
                byte[] result = EntityUtils.toByteArray(resEntity);

                // The animation is stopped before branching, so it ends on both outcomes; the
                // catch block stops it too.
                stopInetAnimation();
                // Same path rule as in parseXLS: files dir, the person name, ".xlsx"; for a name
                // "X" this gives ".../files/X.xlsx".
                String xlsx = ActivityMain.context.getFilesDir()+ File.separator+FioData.fio+".xlsx";
                ActivityMain.staticMsg(activity, msgView, "скачиваю xlsx: "+xlsx);

                // Only a non-empty body of a 200 answer is saved as the spreadsheet; an error
                // status or an empty body leaves the earlier download as it was.
                if (response.getStatusLine().getStatusCode() == 200 && result.length > 0) {

                   // Deleting first makes APPEND plus CREATE a full replacement; without it the
                   // new bytes would be added after the old file.
                   if (Files.exists(Paths.get(xlsx))) {
                       Files.delete(Paths.get(xlsx));
                   }
                   Files.write(Paths.get(xlsx),
                            result,
                            StandardOpenOption.APPEND,
                            StandardOpenOption.CREATE);

                    ActivityMain.staticMsg(activity, msgView, "Получен xlsx файл:" + xlsx);
                    // As on choosing a person: the sheet into an empty list, then the saved count
                    // merged onto it, so the count survives the new sheet.
                    ActivityMain.products = new CopyOnWriteArrayList<>();
                    parseXLS(activity, msgView);
                    // loadCSV is posted to the UI thread and is queued only after parseXLS has
                    // returned on this thread.
                    runOnUiThread(() -> ActivityMain.loadCSV(activity));
                        } else {
                    // Shows the status, the body length and the body decoded as UTF-8.
                    ActivityMain.staticMsg(activity, msgView, "Error:" + response.getStatusLine().getStatusCode() + "; len=" + result.length + "; result:" + new String(result, StandardCharsets.UTF_8));
                }


            } catch (Exception e) {
                // Covers connection, protocol and file errors alike; products is left as it was if
                // the failure came before the reset above.
                e.printStackTrace();
                stopInetAnimation();
                ActivityMain.staticMsg(activity, msgView, "Ошибка соединения:" + e.getMessage());

            }
        };
        new Thread(runnable).start();

    }

    /**
     * Reads the first sheet of the saved file for the current person, skipping row 0 as a header.
     * For each row it takes the name from column 2, the quantity from column 6 and the barcode
     * from column 3, replaced by column 5 when that parses. It then updates the product with an
     * equal barcode, or appends a new one. A failure in column 2, 3 or 6 shows a message and ends
     * the import, while rows merged before that stay in the list.
     */
    public static void parseXLS(Activity activity, TextView msgView) {
        XSSFWorkbook workbook = null;
        try {
            String TAG="parseXLS";
            // A non-empty result is an error text, so the import stops here.
            if (!FioData.readFioFile().isEmpty()) {
                String msg = "Не задано ФИО матответственного.";
                ActivityMain.staticMsg(activity, msg);
                return;
            }

            String xlsFilename = ActivityMain.context.getFilesDir()+File.separator+FioData.fio+".xlsx";
            File f = new File(xlsFilename);
            if (!f.exists()){
                String msg = "Пока не скачан файл "+FioData.fio+".xlsx";
                ActivityMain.staticMsg(activity, msg);
                return;
            }
            Log.i(TAG,"xlsx: "+xlsFilename);
            Path xlsx = Paths.get(xlsFilename); // имя файла

            String shortFname = f.getName();

            workbook = new XSSFWorkbook(f);

            // Get first sheet from the workbook
            XSSFSheet sheet = workbook.getSheetAt(0);
            // getLastRowNum is zero-based, so a last index of 10 gives 11 rows and the loop visits
            // rows 1 to 10.
            int records = sheet.getLastRowNum()+1;
            Log.i(TAG,"records:"+records);
            String name;
            int quantity1c;
            String barcode;
            for (int i=1; i < records; i++) {
                Row r = sheet.getRow(i);
                // A missing row or an empty first cell ends the whole loop, so any rows after such
                // a gap are ignored.
                if (r == null) {
                    System.out.println("Нумерация строк закончилась. records="+records+"; i="+i);
                    break;
                }
                if (r.getCell(0) == null) {
                    System.out.println("Нумерация строк закончилась раньше, чем строк в таблице! records="+records+"; i="+i );
                    break;
                }
                try {
                    name = r.getCell(2).toString().trim();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errmessage = shortFname+"; строка:"+i+", колонка 2 (наименование); ошибка. Cодержимое: "+r.getCell(2)+"<br><br>"+xlsx.toString() + ":" + e.getMessage();
                    ActivityMain.staticMsg(activity, msgView, errmessage);
                    return;
                }

                try {
                    barcode = r.getCell(3).toString().trim();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errmessage = shortFname+"; строка:"+i+", колонка 3(инвентарный номер); ошибка. Cодержимое: "+r.getCell(3)+"<br><br>"+xlsx.toString() + ":" + e.getMessage();
                    ActivityMain.staticMsg(activity, errmessage);
                    return;
                }

                try {
                    // Parsed as a double and truncated, so a numeric cell printed as "3.0" gives
                    // 3, and "2.7" gives 2.
                    quantity1c = (int)Double.parseDouble(r.getCell(6).toString().trim());
                } catch (Exception e) {
                    e.printStackTrace();
                    String errmessage = shortFname+"; строка:"+i+", колонка 6; ошибка преобразования числа (количество). Cодержимое: "+r.getCell(6)+"<br><br>"+xlsx.toString() + ":" + e.getMessage();
                    ActivityMain.staticMsg(activity, errmessage);
                    return;
                }



                try {
                    // Column 5 replaces the barcode from column 3 whenever it parses.
                    // Double.parseDouble accepts exponent text, so "1.234567E6" becomes "1234567". A
                    // failure is reported and keeps the column 3 value without stopping the import.
                    barcode = ""+(long)Double.parseDouble(r.getCell(5).toString().trim());
                } catch (Exception e) {
                    e.printStackTrace();
                    String errmessage = shortFname+"; строка:"+i+", колонка 5; ошибка преобразования числа (штрихкод). Содержимое: "+r.getCell(5)+"<br><br>"+xlsx.toString() + ":" + e.getMessage();
                    ActivityMain.staticMsg(activity,  errmessage);
                }

                // а теперь надо заслать в products
                boolean found = false;
                // Barcodes are compared as strings. Only the first match is updated, and only its
                // name and 1c quantity change, so the product's other values are kept.
                for (Product p : ActivityMain.products){
                    if (p.getBarcode().equals(barcode)) {
                        p.setName(name);
                        p.setQuantity1c(quantity1c);
                        found = true;
                        break;
                    }
                }

                if (!found){
                    // A barcode not yet in the list becomes a new entry, built with fixed values
                    // for the remaining constructor arguments.
                    ActivityMain.products.add(new Product(name, barcode,quantity1c,0,"норм",0L));
                }

            }


            Log.i(TAG,ActivityMain.products.toString());


        } catch (Exception e) {
            // Catches failures outside the per-cell blocks, such as opening or reading the
            // workbook.
            e.printStackTrace();
            ActivityMain.staticMsg(activity, e.getMessage());
        } finally {
            // the early returns and the exceptions above close the workbook here too
            try {
                if (workbook != null) workbook.close();
            } catch (Exception e) {
                e.printStackTrace();
                ActivityMain.staticMsg(activity, e.getMessage());
            }
        }
    }



}
