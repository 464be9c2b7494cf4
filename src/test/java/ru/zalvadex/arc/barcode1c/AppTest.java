/*
 * Base of the Robolectric tests. Each test resets the app's statics, lays out the phone's files
 * with write and sheet, then starts the main activity with start and drives it through its menu.
 * open and back together imitate leaving the main screen and coming back with a result: open only
 * peeks at the started intent, so back can later take it from the queue and deliver the result
 * against it. idle and waitFor run the main looper so that posted and background work is applied
 * before the assertions.
 */
package ru.zalvadex.arc.barcode1c;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The app as its host runs it: the phone's files, the start from the launcher, the main screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String FIO = "Иванов И.И.";

    Application app;
    File files;
    ActivityController<ActivityMain> main;

    /** The app's static state lives as long as its process: each test is a new process. */
    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        // Sets every static the app reads at start back to what a fresh launch expects: no
        // products, permissions not yet set, the status column shown, and no responsible person or
        // login.
        ActivityMain.products = new CopyOnWriteArrayList<>();
        ActivityMain.permissionsWereSet = false;
        ActivityMain.columnStatusVisible = true;
        FioData.fio = null;
        AuthData.login = null;
        AuthData.passwd = null;
    }

    Intent launcher() {
        // Null when the manifest declares no launcher activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the launcher activity with every permission of the manifest granted. */
    void start() throws Exception {
        // Granting every requested permission up front lets the main screen load its data during
        // setup instead of stopping at a permission request; OpenAppTest takes that other path.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        main = Robolectric.buildActivity(ActivityMain.class, launcher()).setup();
    }

    /** Picks a menu item of the main screen as a user does. */
    void menu(int id) {
        // Fails here if the menu lacks the item, since the call below would then return false
        // without acting.
        assertNotNull(main.get().mOptionsMenu.findItem(id));
        main.get().mOptionsMenu.performIdentifierAction(id, 0);
        idle();
    }

    /** Opens the activity that a menu item starts, the main screen going to the background. */
    <T extends Activity> ActivityController<T> open(int menuItem, Class<T> type) {
        menu(menuItem);
        // Peeked, not taken, so the intent stays queued for back, which takes it to route the
        // result.
        Intent started = shadowOf(main.get()).peekNextStartedActivity();
        main.pause();
        return Robolectric.buildActivity(type, started).setup();
    }

    /** Goes back to the main screen from the activity it started (null: one of the device), with its result. */
    void back(Activity child, int resultCode, Intent result) {
        // Null stands for an activity of another app, such as the scanner, which the test never
        // builds.
        if (child != null) {
            child.finish();
        }
        // The result is matched to the started intent taken here, and it arrives before resume, as
        // onActivityResult precedes onResume.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivity(), resultCode, result);
        main.resume();
        idle();
    }

    /** The main table, a row a line: name|barcode|1C|scanned[|status]. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        TableLayout table = main.get().findViewById(R.id.tproducts);
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                // Cell 0 gets no separator, and a Spinner gives its selected item, so a five-cell
                // row reads like Стол|4600000000015|2|0|норм.
                line.append(c == 0 ? "" : "|").append(cell instanceof Spinner
                        ? ((Spinner) cell).getSelectedItem() : ((TextView) cell).getText());
            }
            rows.add(line.toString());
        }
        return rows;
    }

    void write(String name, String text) throws Exception {
        File file = new File(files, name);
        // Makes the folders for names such as 4600000000015/4600000000015.txt.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(files, name).toPath()), StandardCharsets.UTF_8);
    }

    /** A 1C spreadsheet as parseXLS reads it; each row is name, barcode, quantity. */
    void sheet(String name, Object[]... rows) throws Exception {
        // Row 0 holds only a header cell. Given row i goes to sheet row i + 1: number i + 1 in
        // column 0, name in 2, inventory number ВА-i in 3, barcode in 5 and quantity in 6, with
        // columns 1 and 4 left empty. So the second given row gets number 2 and ВА-1.
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(new File(files, name))) {
            book.createSheet().createRow(0).createCell(0).setCellValue("№");
            for (int i = 0; i < rows.length; i++) {
                XSSFRow row = book.getSheetAt(0).createRow(i + 1);
                row.createCell(0).setCellValue(i + 1);
                row.createCell(2).setCellValue((String) rows[i][0]);
                row.createCell(3).setCellValue("ВА-" + i);
                row.createCell(5).setCellValue((String) rows[i][1]);
                row.createCell(6).setCellValue((Integer) rows[i][2]);
            }
            book.write(out);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's queue until a background job of the app is done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 20 ms, about 20 s. Each round runs the main queue so that results
        // posted back from the app's worker threads are applied and can make done true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // One last run applies work posted just as done turned true, before the check that fails
        // the test.
        idle();
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app's background job did not finish");
        }
    }
}
