/*
 * Keeps the login and password in static fields and in authdata.txt under the app's files
 * directory, one value per line. readAuthDataFromFile loads them and returns "" on success or an
 * error text otherwise. A missing file gives the fixed text "No such file yet". saveAuthData
 * writes both lines and returns "" or "err:" plus the message. ActivitySync reads the same file
 * itself.
 */
package ru.zalvadex.arc.barcode1c;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.List;

public class AuthData {
    public static String login;
    public static String passwd;
    static String TAG = "AuthData";
    public static String readAuthDataFromFile() {
        // Needs ActivityMain.context to be set before the first call.
        String authFilename = ActivityMain.context.getFilesDir().getAbsolutePath() + "/authdata.txt";
        try {
            List<String>  authfiledata;
            // Files.readAllLines decodes as UTF-8; bytes that are not valid UTF-8 throw and return
            // the exception message below.
            if ((authfiledata = Files.readAllLines(Paths.get(authFilename))) != null || authfiledata.size() >= 2) {
                AuthData.login = authfiledata.get(0);
                AuthData.passwd = authfiledata.get(1);
            }
            return "";
        }
        catch (NoSuchFileException e) {
            System.out.println("No file " + authFilename + " yet.");
            return "No such file yet";
        }
        catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }

    }

    public static String saveAuthData(String login, String passwd) {
        String authFilename = ActivityMain.context.getFilesDir().getAbsolutePath() + "/authdata.txt";
        // The PrintWriter constructor creates or truncates the file. Try-with-resources closes it,
        // which flushes both lines.
        try (PrintWriter pout = new PrintWriter(authFilename)) {
            pout.println(login);
            pout.println(passwd);
            Log.i(TAG,"Данные аутентификации сохранены в файле:" + authFilename);
        }
        catch (IOException e) {
            e.printStackTrace();
            return "err:" + e.getMessage();
        }
        return "";
    }
}
