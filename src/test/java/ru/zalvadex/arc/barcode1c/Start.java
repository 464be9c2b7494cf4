/*
 * A runnable start rather than a check: it copies the given files, starts the app with permissions
 * granted, and prints the latest toast and the table rows.
 */
package ru.zalvadex.arc.barcode1c;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The app's start, as its host starts it: Robolectric launches the manifest's launcher activity with
 * the permissions granted, and the product rows that its screen then shows are printed. With
 * -Dfiles=DIR the phone's files in DIR (fio.txt, authdata.txt, the xlsx and the csv) are put in the
 * app's files folder first. Run: mvn test -Dtest=Start [-Dfiles=DIR]
 */
public class Start extends AppTest {

    @Test
    public void launch() throws Exception {
        String phone = System.getProperty("files");
        // Without -Dfiles, nothing is copied.
        File[] given = phone == null ? new File[0] : new File(phone).listFiles();
        for (File file : given) {
            Files.copy(file.toPath(), new File(files, file.getName()).toPath());
        }
        start();
        // Only the latest toast is printed, even if the start showed several.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        }
        rows().forEach(row -> System.out.println("row: " + row));
    }
}
