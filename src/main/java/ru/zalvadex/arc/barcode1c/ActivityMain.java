/*
 * Keeps a list of products in memory, each with a barcode, a 1C count, a scanned count, a status
 * and a timestamp. It shows the list as a filterable, color-coded table and saves scanned counts
 * to a per-person CSV file in app storage. Startup waits for permissions, then loads 1C data
 * through ActivityGet1cData.parseXLS and merges the CSV on top; onResume rebuilds the layout and
 * table only after that has run. Scans come back through onActivityResult and raise counts via
 * addProductCode, and every drawTable call sorts the list, rebuilds the rows and rewrites the CSV.
 * The static fields set in onCreate are read by the static file helpers, so onCreate must run
 * before those helpers.
 */
package ru.zalvadex.arc.barcode1c;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityMain extends AppCompatActivity {

    /**
     * Set in onCreate; the static helpers below show toasts and write through this reference, so
     * they depend on onCreate having run.
     */
    public static Activity activity;
    /**
     * Application context set in onCreate; saveCSV and loadCSV take the files directory from it
     * rather than from their own parameter.
     */
    public static Context context;
    public Menu mOptionsMenu;
    /**
     * Shared product list. It is replaced with a new list rather than cleared when reset, so code
     * holding the old reference keeps the old items. CopyOnWriteArrayList lets addProductCode
     * remove and insert inside its loop, because each loop walks a snapshot.
     */
    public static CopyOnWriteArrayList<Product> products = new CopyOnWriteArrayList<>();
    public static String TAG ="testfind";
    /**
     * Toggled from the menu; decides whether drawTable adds the status spinner as a fifth cell.
     */
    public static boolean columnStatusVisible = true;
    /**
     * Gate for onResume: it stays false until continueAfterPermissionsSet has loaded data, so no
     * table is drawn before that.
     */
    public static boolean permissionsWereSet = false;

    /**
     * Request codes for startActivityForResult. Codes with no case in onActivityResult, such as
     * REQUEST_INFO and REQUEST_SELECT_FIO, fall through to its scanner branch.
     */
    public static final int REQUEST_AUTH = 2;
    public static final int REQUEST_GET_1C_DATA = 3;
    public static final int REQUEST_UPLOAD_SCANNED_DATA = 4;
    public static final int REQUEST_INFO = 5;
    public static final int REQUEST_SYNC = 6;
    public static final int REQUEST_SELECT_FIO = 7;
    public static final int REQUEST_RM_FOREIGN = 8;
    public static final int REQUEST_CSVUPLOAD = 9;
    
    /**
     * Logs every message but shows a toast only for a non-blank one; posting through runOnUiThread
     * lets background threads call it.
     */
    public static void staticMsg(Activity activity, String msg) {
        Log.i(TAG,msg);
        if (msg != null && msg.trim().length() > 0) {
            activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Works like the two-argument form, and in the same UI-thread task also copies the message
     * into textView when one is given.
     */
    public static void staticMsg(Activity activity, TextView textView, String msg) {
        Log.i(TAG, msg);
        if (msg != null && msg.trim().length() > 0) {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                if (textView != null) {
                    textView.setText(msg);
                }
            });
        }
    }
    
    /**
     * Screen width in pixels, read in onCreate; drawTable sizes the barcode column as width/3.7,
     * so a width of 1080 px gives (int) 291.9 = 291 px.
     */
    int width;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG,"onCreate on Entry");
        super.onCreate(savedInstanceState);
        activity = this;
        context = getApplicationContext();
        setContentView(R.layout.activity_main);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        
        // Checks permission sets from the newest platform level down to the oldest. When any set
        // is incomplete, the missing permissions have already been requested, and loading resumes
        // in onRequestPermissionsResult instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && isPermissionsGranted (
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.CAMERA
        )) {
            continueAfterPermissionsSet();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isPermissionsGranted (
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.CAMERA
        )) {
            continueAfterPermissionsSet();
        
        } else if (isPermissionsGranted (Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA )) {
            continueAfterPermissionsSet();
        } else {
            Log.d ("BARCODE1C", "Not all permissions already requested. Waiting for them.");
        }
    }
    
    int ID_PERMISSION = 1;
    /**
     * Returns true only when every listed permission is already granted. Otherwise it requests
     * just the missing ones under ID_PERMISSION and returns false, so callers must read false as
     * "request pending", not as "denied".
     */
    public boolean isPermissionsGranted(String ... permissions) {
        ArrayList<String> proponed = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission( this, p) != PackageManager.PERMISSION_GRANTED) {
                proponed.add(p);
            }
        }
        
        if (proponed.size() > 0) {
            // запросим недостающие разрешения
            ActivityCompat.requestPermissions(this, proponed.toArray(new String[proponed.size()]), ID_PERMISSION);
            // возврат пока не выполнили условие
            return false;
        } else {
            // разрешения все уже есть, возврат что они выполнены
            return true;
        }
    }
    
    
    
    /**
     * The order matters: the 1C data is parsed before loadCSV so the CSV counts merge into
     * existing products; without it, every CSV line would become a blank-name product. Setting
     * permissionsWereSet last lets onResume draw the table.
     */
    private void continueAfterPermissionsSet() {
        Log.i(TAG, "continueAfterPermissiosSet reached");
        FioData.readFioFile();
        
        // Starting from a new list keeps a repeated call from adding the CSV counts twice, because
        // loadCSV adds counts onto matching products.
        products = new CopyOnWriteArrayList<>();
        // load products data if possible
        ActivityGet1cData.parseXLS( activity,null );
        // load currently scanned data
        loadCSV(this);
        
        setContentView(R.layout.activity_main);
        permissionsWereSet = true;
    }
    
    //  эта функция отработает за мя запросом разрешений, и возвращаемся сюда. Тут и продолжим свою работу.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "reached to onRequestPermissionResult" + Arrays.asList(permissions));
        // grantResults is not examined, so any non-empty result continues loading, whether the
        // permissions were granted or denied.
        if ( permissions == null || permissions.length==0 ) { Log.i(TAG, "no permissions. return" ); return; }
        
        setContentView(R.layout.activity_main);
        Snackbar.make(this, findViewById(android.R.id.content), "разрешения даны", 10000).show();
        // Loads the data that onCreate skipped while the request was pending; the table appears on
        // the next onResume, once permissionsWereSet is true.
        continueAfterPermissionsSet();
    }
    
    /**
     * Search box. It is fetched again in onResume because each setContentView call creates a new
     * view tree.
     */
    EditText findText;
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"On resume");
        if (!permissionsWereSet) {
            return;
        }
        
        // Inflating the layout again replaces findText and the table, so the watcher below must be
        // attached to the new EditText.
        setContentView(R.layout.activity_main);
        
        
        findText = findViewById(R.id.findText);
        
        // One TextWatcherMy instance is reused for the activity's life; removing it before adding
        // keeps it from being attached twice to the same view.
        if (textWatcherMy == null) {
            textWatcherMy = new TextWatcherMy();
            findText.addTextChangedListener(textWatcherMy);
            Log.i(TAG, "initial TextWatcher added");
        } else {
            findText.removeTextChangedListener(textWatcherMy);
            findText.addTextChangedListener(textWatcherMy);
            Log.i(TAG, "TextWatcher removed and added");
        }
        
        // This also runs after the scanner returns, because onActivityResult is delivered before
        // onResume, so a count changed by addProductCode shows up here.
        drawTable();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        
        Log.i(TAG,"onActivityResult: requestCode: " + requestCode);
        switch (requestCode) {
            case REQUEST_AUTH:
                Log.i(TAG, "onActivityResult: returned from AUTH");
                // TODO: ничего не делаем
                break;
            case REQUEST_GET_1C_DATA:
                Log.i(TAG, "onActivityResult: returned from GET_1C_DATA");
                // draw product list, if any
                drawTable();
                break;
            case REQUEST_UPLOAD_SCANNED_DATA:
                Log.i(TAG, "onActivityResult: returned from UPLOAD_SCANNED_DATA");
                break;
            case REQUEST_SYNC:
                Log.i(TAG, "onActivityResult: returned from SYNC");
                // TODO: ничего не делаем
                break;
            case REQUEST_CSVUPLOAD:
                Log.i(TAG, "onActivityResult: returned from CSVUPLOAD");
                // TODO: ничего не делаем
                break;
            default:
                Log.i(TAG,"onActivityResult: default, request code:" + requestCode);
                // The library returns null for request codes other than its own scan code, which
                // leads to the else branch below.
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (intentResult != null){
                    staticMsg(activity,"onActivityResult: intentResult != null");
                    // If QRCode has no data.
                    if (intentResult.getContents() == null){
                        staticMsg(activity,"onActivityResult: intentResult.getContents() = null");
                    } else {
                        // If QRCode contains data.
                        staticMsg(activity,"onActivityResult: format:" + intentResult.getFormatName() + "; code:" + intentResult.getContents());
                        String format = intentResult.getFormatName();
                        // Only EAN_13 results are counted; any other format returns without
                        // changing the list.
                        if (!format.equals("EAN_13") ) {
                            Log.i(TAG, "Incompatible format:" + format);
                            return;
                        }
                        // our products have EAN_13 codes (and I don't know other codes)
                        String barcode = intentResult.getContents().trim();
                        addProductCode(barcode, System.currentTimeMillis());
                    }
                } else {
                    Log.i(TAG,"onActivityResult: intentResult = null");
                }
                break;
        }

    }

    /**
     * Redraws the table after every edit of the search box; drawTable also calls saveCSV, so each
     * keystroke rewrites the CSV file too.
     */
    class TextWatcherMy implements TextWatcher {

    
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.i(TAG, "onTextChanged: calling drawTable");
        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.i(TAG, "afterTextChanged: calling drawTable, findText:" + findText.getText());
            drawTable();
        }
    }
    /**
     * Null until the first onResume after permissions are set; from then on the same instance is
     * kept.
     */
    TextWatcherMy textWatcherMy = null;
    /**
     * Rebuilds the whole table from products: it sorts, filters by the search text, builds one row
     * per product and finally saves the CSV.
     */
    private void drawTable() {
        Log.i(TAG,"in drawTable. products.size():" + products.size());
        // Newest timestamp first, with ties broken by barcode in ascending order. For example, ts
        // 200 comes before ts 100, and two items with ts 100 go "123" before "456". This sorts the
        // shared list itself, which also sets the order in which saveCSV writes lines.
        products.sort((o1,o2) -> {
            if (o1.ts == o2.ts ) {
                return o1.barcode.compareTo(o2.barcode);
            } else {
                return o1.ts > o2.ts ? -1 : 1;
            }
        });

        List<Product> filteredProducts = new CopyOnWriteArrayList<>();
        // The filter is a case-insensitive substring match against either the name or the barcode.
        if (findText != null &&  findText.getText().toString().trim().length() > 0) {

            for (Product product : products) {
                if ( product.name.toLowerCase().contains(findText.getText().toString().toLowerCase()) ||
                        product.barcode.toLowerCase().contains(findText.getText().toString().toLowerCase())
                ) {
                    filteredProducts.add(product);
                    Log.i(TAG,"added product:" + product.name + "; findObraz:" + findText.getText());
                }
            }
        } else {
            Log.i(TAG,"findText.getText():" + (findText != null ? findText.getText() : null));
            // With no filter, the table is built straight from the shared list.
            filteredProducts = products;
        }
        TableLayout tproducts = findViewById(R.id.tproducts);
        // Drops the old rows so each call starts from an empty table.
        tproducts.removeAllViews();

        tproducts.setShrinkAllColumns(true);

        tproducts.bringToFront();

        for (int i=0; i < filteredProducts.size(); i++) {
            TableRow tr = new TableRow(this);
            tr.setWeightSum(10f);


            // Column weights summing to 10, matching setWeightSum; when the status column is
            // hidden, the other four fill 8.3 of the 10.
            float[] wei= {3.8f,2.5f,1f,1f,1.7f};

            Button c1 = new Button(this);
            TableRow.LayoutParams lpc1 = new TableRow.LayoutParams(0,  TableRow.LayoutParams.MATCH_PARENT, wei[0]);
            c1.setLayoutParams(lpc1);

            Product p = filteredProducts.get(i);
            c1.setText(p.getName().trim());
            c1.setTextSize(8);
            c1.setHeight(200);

            Button c2 = new Button(this);
            TableRow.LayoutParams lpc2 = new TableRow.LayoutParams(0,  TableRow.LayoutParams.MATCH_PARENT, wei[1]);
            c2.setLayoutParams(lpc2);
            c2.setText(p.getBarcode());
            c2.setTextSize(8);
            c2.setWidth((int) (width/3.7));
            c2.setOnClickListener( view -> {
                // Opens ActivityInfo with this barcode under the "barcode" extra; its result code
                // has no case of its own in onActivityResult.
                Intent intent = new Intent(this, ActivityInfo.class);
                intent.putExtra("barcode", p.getBarcode());
                startActivityForResult(intent, REQUEST_INFO);
            });


            Button c3 = new Button(this);

            TableRow.LayoutParams lpc3= new TableRow.LayoutParams(0,  TableRow.LayoutParams.MATCH_PARENT, wei[2]);
            c3.setLayoutParams(lpc3);
            c3.setText(String.valueOf(p.getQuantity1c()));
            c3.setTextSize(8);
            // The 1C count cell is disabled, so it only displays the value.
            c3.setEnabled(false);
           c3.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            //--
            Button c4 = new Button(this);
            TableRow.LayoutParams lpc4= new TableRow.LayoutParams(0,  TableRow.LayoutParams.MATCH_PARENT, wei[3]);
            c4.setLayoutParams(lpc4);
            c4.setText(String.valueOf(p.getQuantityScanned()));
            c4.setTextSize(8);
            // The autofill hint carries the barcode so the click handler can look the product up
            // again in products, rather than holding on to p.
            c4.setAutofillHints(p.barcode);
            c4.setOnClickListener(view -> {
                String barcode = view.getAutofillHints()[0];
                for (Product cp : products) {
                    if ( cp.getBarcode().equals(barcode)){
                        // One tap removes one scan, never going below zero: 2 becomes 1, and 0
                        // stays 0. The redraw then saves the new count.
                        cp.setQuantityScanned(cp.getQuantityScanned()-1);
                        if(cp.getQuantityScanned()<0) cp.setQuantityScanned(0);
                        drawTable();
                        break;
                    }
                }
            });

            //--

            Spinner c5 = new Spinner(this);
            TableRow.LayoutParams lpc5 = new TableRow.LayoutParams(0,  TableRow.LayoutParams.MATCH_PARENT, wei[4]);
            c5.setLayoutParams(lpc5);

            ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.item_array, R.layout.spinner_layout);
            //R.array.item_array - статья из колецкции resources
            //R.layout.spinner_layout - стиль спинера
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_layout);
            c5.setAdapter(spinnerArrayAdapter);
            // Preselects the product's stored status when that text is one of the
            // R.array.item_array entries.
            int position = spinnerArrayAdapter.getPosition(p.getStatus());
            c5.setSelection(position);
           c5.setAutofillHints(p.barcode);
           // Writes the chosen status to the first product with this barcode. A Spinner also
           // reports its initial selection, so this can run after each redraw without any tap.
           // Nothing is saved here; the status reaches the file on the next drawTable.
           c5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
           {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
               {
                   String status = c5.getSelectedItem().toString();

                   String barcode = parent.getAutofillHints()[0];
                   for (Product cp : products) {
                       if ( cp.getBarcode().equals(barcode)){
                           cp.status = status;
                           break;
                       }
                   }
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });



            // The first match wins: equal counts, then nothing scanned, then scanned below the 1C
            // count, then scanned above it.
            if ( p.getQuantity1c() == p.getQuantityScanned() ) {
                // For a 1C count of 5: 5 scanned is green, 0 is pink, 3 is light yellow and 7 is
                // khaki. A product with 0 in 1C and 0 scanned is green, because the equality test
                // comes first.
                tr.setBackgroundColor( Color.rgb( 144, 238, 144)  );
            } else if ( p.getQuantityScanned() == 0 ) {
                tr.setBackgroundColor( Color.rgb( 255, 192, 203)  );
            } else if ( p.getQuantityScanned()  > 0
                    && p.getQuantityScanned() < p.getQuantity1c()) {
                tr.setBackgroundColor( Color.rgb( 255, 255, 224)  );
            } else if ( p.getQuantityScanned() > 0
                    && p.getQuantityScanned() > p.getQuantity1c() ) {
                tr.setBackgroundColor( Color.rgb( 240, 230, 140)  );
            }
            tr.addView(c1);
            tr.addView(c2);
            tr.addView(c3);
            tr.addView(c4);
            // A hidden status column is simply not added, so rows then hold four cells and only
            // columns 0–3 are marked shrinkable.
            if (columnStatusVisible) tr.addView(c5);

            tproducts.addView(tr);
        }
        tproducts.setColumnShrinkable(0,true);
        tproducts.setColumnShrinkable(1,true);
        tproducts.setColumnShrinkable(2,true);
        tproducts.setColumnShrinkable(3,true);
        if (columnStatusVisible) tproducts.setColumnShrinkable(4,true);

        // Every redraw saves the scanned counts, which keeps the file in step with scans,
        // decrements and status changes.
        saveCSV( activity );
    }

    /**
     * Records one scan of bcstr stamped with ts. A known barcode has its count raised by one and
     * moves to the front. An unknown barcode is appended as a foreign product with a blank name,
     * 1C count 0, one scan and status "н". It does not redraw; onResume does that after the
     * scanner returns.
     */
    private void addProductCode(String bcstr, long ts){
        boolean foundProduct = false;
        for ( Product p : products ) {
            if ( p.getBarcode().equals(bcstr) ){
                p.setQuantityScanned(p.getQuantityScanned()+1);
                p.setTs(ts);
                foundProduct = true;
                //place this item in list on first position
                products.remove(p);
                products.add(0, p);
                break;
            }
        }
        // Although the new product is appended at the end, drawTable's sort puts it first, because
        // its timestamp is the newest.
        if ( ! foundProduct ) {
            // this product is already scanned, but absent in our list.
            // it means it is foreign product.
            Product pnew = new Product("", bcstr, 0, 1, "н", ts);
            products.add(pnew);
            Toast.makeText(activity, "ОС не текущего матответственного (" +FioData.fio + ")", Toast.LENGTH_LONG).show();
        }
        Log.i(TAG,"products.size():" + products.size());
    }


    // This main menu is created once per Activity start.
    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        // Keeps the menu for later use by the activity.
        mOptionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        
        IntentIntegrator intentIntegrator;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        
        //noinspection SimplifiableIfStatement
        if (id == R.id.menuitem_save) {
            // Saves, then redraws, and drawTable saves once more.
            saveCSV( this );
            drawTable();
            Toast.makeText(this, "Данные сохранены на телефон", Toast.LENGTH_LONG).show();
            return super.onOptionsItemSelected(item);
        }

        if (id == R.id.menuitem_scan) {
            // Starts the scan with orientation locked; the result arrives in the default branch of
            // onActivityResult.
            intentIntegrator = new IntentIntegrator(this);
            intentIntegrator.setPrompt("Scan a barcode or QR Code");
            intentIntegrator.setOrientationLocked(true);
            intentIntegrator.initiateScan();
            return super.onOptionsItemSelected(item);
        }
        if (id == R.id.menuitem_select_fio) {
            Intent intent = new Intent(this, ActivitySelectFio.class);
            // Each remote screen receives the same server address under the "authServer" extra.
            intent.putExtra("authServer", "https://inventory.example");
            startActivityForResult(intent, REQUEST_SELECT_FIO);
            return super.onOptionsItemSelected(item);
        }
        if (id == R.id.menuitem_login_passwd){
            Intent intent = new Intent(this, ActivityAuth.class);
            intent.putExtra("authServer", "https://inventory.example");
            startActivityForResult(intent, REQUEST_AUTH);
            return super.onOptionsItemSelected(item);
        }

        if (id == R.id.menuitem_get_1c_data) {
            // Clean current products list
            products = new CopyOnWriteArrayList<>();
            drawTable();
            //start activity to get product list
            Intent intent = new Intent(this, ActivityGet1cData.class);
            intent.putExtra("authServer", "https://inventory.example");
            startActivityForResult(intent, REQUEST_GET_1C_DATA);
            return super.onOptionsItemSelected(item);
        }
        if (id == R.id.menuitem_sync) {
            Intent intent = new Intent(this, ActivitySync.class);
            intent.putExtra("authServer", "https://inventory.example");
            startActivityForResult(intent, REQUEST_SYNC);
            return super.onOptionsItemSelected(item);
        }

        if (id == R.id.menuitem_csvupload) {
            Intent intent = new Intent(this, ActivityCsvUpload.class);
            intent.putExtra("authServer", "https://inventory.example");
            startActivityForResult(intent, REQUEST_CSVUPLOAD);
            return super.onOptionsItemSelected(item);
        }
        
        if (id == R.id.menuitem_clear_csv) {
            clearCSV( this );
            drawTable();
            return super.onOptionsItemSelected(item);
        }
        
        if (id == R.id.menuitem_rm_foreign) {
            rmForeign( this );
            drawTable();
            return super.onOptionsItemSelected(item);
        }



        if (id == R.id.menuitem_statecolumnvisible) {
            // Flips the item's current check state and stores it in the static flag that drawTable
            // reads.
            columnStatusVisible= !item.isChecked();
            item.setChecked(columnStatusVisible);
            drawTable();
            return super.onOptionsItemSelected(item);
        }
        if (id == R.id.menuitem_stop_application) {
            // Closes every task of the app and ends the process; nothing is saved first, so only
            // what drawTable last wrote remains on disk.
            this.finishAndRemoveTask();
            this.finishAffinity();
            System.exit(0);
        }
        
        // Menu ids with no branch above only produce this message.
        staticMsg(activity, "Undefined menu id:" + id );
        return super.onOptionsItemSelected(item);
    }


    /**
     * Writes one line per product in the form barcode, scanned count, status, timestamp, for
     * example "123,2,н,5000", to a file named after FioData.fio in the app's files directory.
     * Returns that path, or returns null with a message when readFioFile() returns a non-empty
     * string, when the list is empty or when writing fails.
     */
    public static String saveCSV(Activity activity){
        Log.i(TAG, "in save CSV");
        if ( ! FioData.readFioFile().isEmpty() ){
            staticMsg(activity,"Не задано ФИО матответственного.");
            return null;
        }
        String fileName = context.getFilesDir().getAbsolutePath() + "/" + FioData.fio + ".csv";
        
        // Returns before touching the file, so an empty list leaves any earlier CSV on disk as it
        // was; clearCSV deletes it itself.
        if ( products.size()<=0 ) {
            staticMsg(activity,"Список сканированных кодов пуст.");
            return null;
        }
        try {
            // The old file is deleted first because each line below is appended; without the
            // delete, lines would pile up on every save. Lines are written one at a time, so a
            // failure partway through leaves a partial file.
            if (Files.exists(Paths.get(fileName))) {
                Files.delete(Paths.get(fileName));
            }
            for (Product p: products){
                // Products with a blank name (foreign ones) are stored too; on the next load their
                // barcodes come back as blank-name products.
                Files.write(
                        Paths.get(fileName),
                        (p.getBarcode() + "," + p.getQuantityScanned() + "," + p.status + "," + p.ts +"\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND, StandardOpenOption.CREATE
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Cannot open for write " + e.getMessage();
            staticMsg(activity,msg);
            return null;
        }
        return fileName;
    }
    
    /**
     * Merges the CSV into the current products and returns that same list. Each line holds barcode
     * and scanned count, with an optional status (default "н") and an optional timestamp (default
     * 0). Returns null with a toast when readFioFile() returns a non-empty string, and returns the
     * list unchanged when the file is missing or cannot be read.
     */
    public static List<Product> loadCSV(Context context) {
        if ( ! FioData.readFioFile().isEmpty() ) {
            String msg = "Не задано ФИО матответственного.";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            return null;
        }
        String fileName = ActivityMain.context.getFilesDir().getAbsolutePath() + "/" + FioData.fio + ".csv";
        if ( ! Files.exists(Paths.get(fileName)) ) return products;
        List<String> strs;
        try {
            strs = Files.readAllLines(Paths.get(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "error: " + e.getMessage();
            Log.e(TAG, msg);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            return products;
        }
        // CSV NOT has quantity1c field
        for (String s: strs) {
            // Quotes are stripped before splitting on commas, so a quoted field cannot hold a
            // comma.
            String[] ss = s.replaceAll("\"","").split(",");
            String barcode = ss[0].trim(); // first position
            String status = "н";
            if (ss.length >= 3) {
                status = ss[2].trim();
            }
            String tsstr = "0";
            if (ss.length >= 4) {
                tsstr = ss[3].trim();
            }
            int quantityScanned;
            try {
                // A non-numeric count stops the load at this line: earlier lines stay merged and
                // later lines are skipped.
                quantityScanned = Integer.parseInt(ss[1]); // second position
            } catch (NumberFormatException e) {
                e.printStackTrace();
                String msg = "error: " + e.getMessage();
                staticMsg(activity, msg);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                return products;
            }
            // let's find this barcode in products
            boolean barcodeFound = false;
            for (Product p : products ) {
                if ( barcode.equals(p.barcode)) {
                    // The count is added, not replaced, for every product with this barcode, since
                    // there is no break. A 1C product at 0 scanned with a CSV value of 3 ends at
                    // 3; merging the same file twice would give 6, which is why
                    // continueAfterPermissionsSet starts from a new list.
                    p.quantityScanned += quantityScanned;
                    p.status=status;
                    p.ts=Long.parseLong(tsstr);
                    barcodeFound = true;
                }
            }
            // if this product is not found in product list then insert it.
            if (!barcodeFound){
                // A barcode missing from the 1C data becomes a blank-name product with 1C count 0,
                // the same shape addProductCode uses for foreign items.
                Product p = new Product("",barcode,0, quantityScanned,status,Long.parseLong(tsstr));
                products.add(p);
            }
        }
        return products;
    }
    
    /**
     * Empties the shared list, then removes the current person's CSV file.
     */
    public static void clearCSV(Context context){
        products = new CopyOnWriteArrayList<>();
        // With an empty list, this call only shows saveCSV's "list is empty" message.
        saveCSV(activity);
        // saveCSV leaves the file of an empty list as it was, so the cleared count is deleted here
        if (FioData.readFioFile().isEmpty()) new File(context.getFilesDir(), FioData.fio + ".csv").delete();
        staticMsg(activity,"Список сканированных кодов очищен");
    }
    
    /**
     * Drops every product whose name is blank after trimming, such as the foreign items that
     * addProductCode or loadCSV create, then saves the rest. It loops over a copy so removal does
     * not depend on the list's snapshot iteration.
     */
    public static void rmForeign(Context context){
        for (Product p : new ArrayList<>(products)){
            if ( p.getName().trim().isEmpty() ) {
                // this is foreign product
                products.remove(p);
            }
        }
        saveCSV(activity);
        staticMsg(activity,"Список очищен от чужих ОС");
    }
    
}
