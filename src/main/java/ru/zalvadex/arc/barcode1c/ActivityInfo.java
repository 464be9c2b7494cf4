/*
 * Shows and edits a photo and a text note stored per barcode under the app's files directory.
 * onCreate takes "barcode" from the extras and creates the directory for it. It then loads any
 * saved photo and note through getSavedInfo and prepares a camera intent that writes to a file
 * shared through a FileProvider. A successful camera return sets saveImage and editing the note
 * sets saveText; each of these also enables the save button. saveInfo writes only the parts whose
 * flag is set. Without extras only an error message is shown and the buttons get no listeners.
 */
package ru.zalvadex.arc.barcode1c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Objects;

public class ActivityInfo extends AppCompatActivity {

    String TAG="callcamera";
    Activity activity = this;
    Context context = this;
    ImageView imagefromcamera;
    /**
     * For barcode "123" this is ".../files/123", which holds "123.jpg" and "123.txt".
     */
    String dirSave;
    /**
     * Absolute path of the camera's output file, set by createImageFile and decoded in
     * onActivityResult.
     */
    String imagefilename;
    Button callCameraButton;
    Button saveButton;
    EditText places;
    String barcode;
    boolean saveText =false, saveImage=false;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        callCameraButton = findViewById(R.id.callCameraButton);
        saveButton = findViewById(R.id.saveButton);
        // Stays disabled until a photo is taken or the note field gets focus, so nothing is
        // written before a change.
        saveButton.setEnabled(false);
        places = findViewById(R.id.places);
        imagefromcamera = findViewById(R.id.imagefromcamera);

        Bundle extras = getIntent().getExtras();
        String msg;
        if (extras != null) {
            barcode = extras.getString("barcode");
            dirSave = getFilesDir().getAbsolutePath()+"/"+barcode;
            if (!new File(dirSave).exists()) {
                // A failed mkdirs is only reported; setup continues, and later writes into the
                // directory report their own errors.
                if(!new File(dirSave).mkdirs()) {
                    msg = "Ошибка создания каталога: "+dirSave;
                    Log.e(TAG,dirSave);
                    places.setText(msg);
                    runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
                }
            }

            getSavedInfo();

            places.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Any focus change, including losing focus, marks the note for saving.
                    saveButton.setEnabled(true);
                    saveText = true;
                }
            });

            // делаем интент на получение картинки и ее сохраенение
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Called once per screen, so every camera launch from this screen targets the same
            // file.
            File file = createImageFile();

            // getUriForFile needs a FileProvider registered with this authority, or it throws.
            Uri uri = FileProvider.getUriForFile(
                    Objects.requireNonNull(getApplicationContext()),
                    getPackageName() + ".provider", file
            );

            Log.i(TAG, getPackageName());

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);


            callCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 1 is the only code onActivityResult handles.
                    startActivityForResult(takePictureIntent, 1);
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveInfo();
                }
            });

        } else {
            msg = "Не задан barcode!";
            Log.e(TAG,msg);
            places.setText("Не задан barcode!");
            runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG,"returned to onActivityResult, requestCode:"+requestCode+"; resultCode:"+resultCode);
        switch(requestCode) {
            case 1:
                if(resultCode == RESULT_OK) {
                    saveImage = true;
                    // The camera wrote the full-size photo to imagefilename; it is decoded and
                    // shown, and saveInfo later re-encodes it from the view.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imagefilename);
                    imagefromcamera.setImageBitmap(myBitmap);
                    saveButton.setEnabled(true);
                    Log.i(TAG,"imageMap installed, saveButton enabled");
                }

                break;
            default:
                Log.d(TAG,"requestCode: "+requestCode);
        }
    }

    File createImageFile() {
        File myDir = getExternalFilesDir(null);
        myDir.mkdirs();
        // The millisecond timestamp keeps names distinct between screen openings.
        File file = new File(myDir.getPath() + "/camera_" + System.currentTimeMillis() + ".jpg");
        imagefilename =  file.getAbsolutePath();
        return file;
    }


    private void saveInfo() {

        String fname;

        // save image
        if (saveImage) {
            try {
                fname = dirSave+"/"+barcode+".jpg";
                // The photo is taken from the ImageView, which holds a BitmapDrawable after
                // setImageBitmap, and is saved as barcode.jpg in dirSave.
                Bitmap bitmap = ((BitmapDrawable) imagefromcamera.getDrawable()).getBitmap();
                try (FileOutputStream out = new FileOutputStream(fname)) {
                    // JPEG at quality 100; the try-with-resources block closes the stream even if
                    // compress fails.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                Log.i(TAG,"image saved into file: "+fname);
            } catch (IOException e) {
                e.printStackTrace();
                String msg = "Ошибка: "+e.getMessage();
                Log.e(TAG,msg);
                // the field holds the note that is saved next
                if (!saveText) places.setText(msg);
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
            }
            Log.i(TAG,"image saved");
        } else {
            Log.i(TAG,"No need to save image");
        }

        // save text
        if (saveText) {


            Path p = Paths.get(dirSave + "/" + barcode + ".txt");

            Log.i(TAG,"Need to save text!");
            try {

                // Deleting first makes APPEND plus CREATE a full overwrite of the old note.
                if (Files.exists(p)) {
                    Files.delete(p);
                }

                // Written as UTF-8, which matches the default charset of Files.readAllLines in
                // getSavedInfo.
                Files.write(p,
                        places.getText().toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND,
                        StandardOpenOption.CREATE);
                Log.i(TAG,"text saved into: "+p.toString());
            } catch (IOException e) {
                String msg = "Ошибка записи в файл:"+e.getMessage();
                Log.e(TAG, msg);
                // The error text replaces the note in the field, so saving again would store that
                // text.
                places.setText(msg);
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
            }


        } else {
            Log.i(TAG,"no need to save text");
        }

    }

    /**
     * Returns true when either the photo or the note was found and loaded; missing files are only
     * logged.
     */
    private boolean getSavedInfo() {
        boolean res = false;
        String fname;

        fname = dirSave+"/"+barcode+".jpg";
        Path p =Paths.get(fname);
        if (Files.exists(p)) {
            res = true;
            Bitmap myBitmap = BitmapFactory.decodeFile(fname);
            imagefromcamera.setImageBitmap(myBitmap);
            Log.i(TAG,"image loaded from:"+fname);
        } else  {
            Log.i(TAG,"no saved image file:"+fname);
        }

        fname = dirSave+"/"+barcode+".txt";
        p =Paths.get(fname);
        if (Files.exists(p)) {
            List<String> txts;
            try {
                txts = Files.readAllLines(p);
                String txt="";
                for (String t : txts){
                    // Each line gets a trailing "\n", so lines "a" and "b" load as "a\nb\n" and
                    // are saved back that way.
                    txt = txt + t + "\n";
                }
                places.setText(txt);
                Log.i(TAG,"txt loaded from file:"+fname);
                res = true;
            } catch (IOException e) {
                String msg = "Ошибка чтения файла: "+fname+": "+e.getMessage();
                Log.e(TAG, msg);
                places.setText(msg);
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
            }
        } else  {
            Log.i(TAG,"no saved txt file:"+fname);
        }


        return res;
    }

}
