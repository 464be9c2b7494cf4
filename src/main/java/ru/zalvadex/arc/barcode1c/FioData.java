/*
 * Keeps the selected name (FIO) in a static field and in fio.txt under the app's files directory.
 * readFioFile loads the first line into the field and returns "" on success, or "No such file yet"
 * or an error text otherwise. saveFio overwrites the file with one line and returns "" or "err:"
 * plus the message. ActivitySelectFio sets the field and then calls saveFio.
 */
package ru.zalvadex.arc.barcode1c;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.List;

public class FioData {
    public static String fio;

    static String TAG = "FIODATA";
    public static String readFioFile() {
        // Needs ActivityMain.context to be set before the call.
        String fioFilename = ActivityMain.context.getFilesDir().getAbsolutePath() + "/fio.txt";
        try {
            List<String>  fiofiledata;
            if ((fiofiledata = Files.readAllLines(Paths.get(fioFilename))) != null || fiofiledata.size() >= 1) {
                fio = fiofiledata.get(0);
            }
            return "";
        }
        catch (NoSuchFileException e) {
            System.out.println("No file " + fioFilename + " yet.");
            return "No such file yet";
        }
        catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }

    }

    public static String saveFio(String fio) {
        String fioFilename = ActivityMain.context.getFilesDir().getAbsolutePath() + "/fio.txt";
        // Creating the PrintWriter truncates any earlier name; closing it flushes the new line.
        try (PrintWriter pout = new PrintWriter(fioFilename)) {
            pout.println(fio);
            Log.i(TAG,"ФИО сохранено в файле:" + fioFilename);
        }
        catch (IOException e) {
            e.printStackTrace();
            return "err:" + e.getMessage();
        }
        return "";
    }
}
