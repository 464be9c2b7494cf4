/*
 * Runs the server jobs against InventoryServer, started once per class on port 443, the https
 * default. Its data folder is reset to a copy of stubs/data before each test. The app makes each
 * request off the main thread, so tests poll with waitFor for the toast, message or state that
 * marks the answer. authdata.txt holds LOGIN when a test is meant to be logged in.
 */
package ru.zalvadex.arc.barcode1c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import inventory.InventoryServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/** Jobs 12 to 16 against the stand-in inventory server, which the tests' setting puts on this machine. */
public class ServerJobsTest extends AppTest {
    /** A login of the shipped users in Cyrillic: each job's request must carry it as UTF-8. */
    static final String LOGIN = "Сидоров\nинв2026\n";
    /**
     * Shared by all tests of the class; the server keeps this Path, so only the folder's contents
     * are replaced between tests.
     */
    static Path data;
    static HttpsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("inventory");
        server = InventoryServer.start(data, 443);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** The server's data folder as it ships. */
    @Before
    public void shippedData() throws Exception {
        try (Stream<Path> old = Files.walk(data)) {
            // Reverse order deletes files before their folders; the root itself stays because the
            // running server holds it.
            old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(data)).forEach(p -> p.toFile().delete());
        }
        // Resolved against the working directory.
        Path shipped = Paths.get("stubs/data");
        try (Stream<Path> all = Files.walk(shipped)) {
            for (Path p : all.collect(Collectors.toList())) {
                if (Files.isRegularFile(p)) {
                    // Files.copy makes no parent folders and refuses an existing target, so the
                    // folders are made here and the data folder is emptied above.
                    Files.createDirectories(data.resolve(shipped.relativize(p)).getParent());
                    Files.copy(p, data.resolve(shipped.relativize(p)));
                }
            }
        }
    }

    /**
     * Starts the app, opens the login screen and presses check-and-save with login Сидоров and the
     * given password; the outcome arrives later as a toast.
     */
    ActivityAuth logIn(String passwd) throws Exception {
        start();
        ActivityAuth auth = open(R.id.menuitem_login_passwd, ActivityAuth.class).get();
        ((EditText) auth.findViewById(R.id.login)).setText("Сидоров");
        ((EditText) auth.findViewById(R.id.passwd)).setText(passwd);
        auth.findViewById(R.id.checksavebutton).performClick();
        return auth;
    }

    @Test
    public void aRightLoginIsSaved() throws Exception {
        logIn("инв2026");
        waitFor(() -> ShadowToast.showedToast("Данные проверены."));
        // The saved file is the login, then the password, each followed by a newline.
        assertEquals(LOGIN, read("authdata.txt"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndNotSaved() throws Exception {
        logIn("inv2025");
        waitFor(() -> ShadowToast.showedToast("Неверные login/passwd"));
        assertFalse(new File(files, "authdata.txt").exists());
    }

    @Test
    public void theChosenResponsiblePersonIsSavedAndTheirDataLoaded() throws Exception {
        write("authdata.txt", LOGIN);
        // Петров's sheet is already on the phone, so the table after going back is drawn from this
        // local file.
        sheet("Петров П.П..xlsx", new Object[]{"Шкаф книжный", "4600000000046", 1});
        start();
        ActivitySelectFio select = open(R.id.menuitem_select_fio, ActivitySelectFio.class).get();
        TableLayout persons = select.findViewById(R.id.dynamic_table_layout);
        // The list arrives in the background; the second row's first cell is Петров's button.
        waitFor(() -> persons.getChildCount() == 2);
        Button petrov = (Button) ((TableRow) persons.getChildAt(1)).getChildAt(0);
        assertEquals("Петров П.П.", petrov.getText().toString());
        petrov.performClick();
        // Choosing writes the name, with a newline, to fio.txt.
        assertEquals("Петров П.П.\n", read("fio.txt"));
        back(select, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Шкаф книжный|4600000000046|1|0|норм"), rows());
    }

    @Test
    public void choosingAPersonBeforeLoggingInSaysSo() throws Exception {
        start();
        open(R.id.menuitem_select_fio, ActivitySelectFio.class);
        // With no authdata.txt, the toast joins the app's message and the error text.
        assertTrue(ShadowToast.showedToast("Повторите аутентификацию на сервере.No such file yet"));
    }

    @Test
    public void theNewestSheetOfThePersonIsDownloadedAndShownWithTheCount() throws Exception {
        write("authdata.txt", LOGIN);
        write("fio.txt", FIO);
        write(FIO + ".csv", "4600000000022,2,норм,5\n");
        start();
        ActivityGet1cData get = open(R.id.menuitem_get_1c_data, ActivityGet1cData.class).get();
        // Done once the downloaded sheet is merged with the csv and Стул офисный takes the saved
        // count 2.
        waitFor(() -> ActivityMain.products.stream().anyMatch(p -> p.getQuantityScanned() == 2));
        back(get, Activity.RESULT_CANCELED, null);
        // The names and 1C quantities come from the person's newest sheet in stubs/data; the
        // counted row leads.
        assertEquals(Arrays.asList("Стул офисный|4600000000022|4|2|норм", "Стол письменный|4600000000015|1|0|норм",
                "Монитор 24\"|4600000000039|2|0|норм"), rows());
    }

    @Test
    public void gettingDataBeforeChoosingAPersonSaysSo() throws Exception {
        write("authdata.txt", LOGIN);
        start();
        open(R.id.menuitem_get_1c_data, ActivityGet1cData.class);
        assertTrue(ShadowToast.showedToast("Выберите матответственного. No such file yet"));
    }

    /** Picks CSV upload with one product of the sheet counted twice; gives the screen's message. */
    TextView upload() throws Exception {
        write("fio.txt", FIO);
        sheet(FIO + ".xlsx", new Object[]{"Стол", "4600000000015", 2});
        // The csv counts Стол twice, with ts 7.
        write(FIO + ".csv", "4600000000015,2,норм,7\n");
        start();
        return open(R.id.menuitem_csvupload, ActivityCsvUpload.class).get().findViewById(R.id.msg);
    }

    @Test
    public void theSavedCountIsUploaded() throws Exception {
        write("authdata.txt", LOGIN);
        TextView msg = upload();
        waitFor(() -> msg.getText().toString().equals("Файл данных " + FIO + ".csv передан на сервер."));
        // The server stores each upload as csv/<fio>/<ts>.csv; exactly one file must hold the
        // phone's bytes unchanged.
        try (Stream<Path> uploaded = Files.list(data.resolve("csv/" + FIO))) {
            List<Path> csvs = uploaded.collect(Collectors.toList());
            assertEquals(1, csvs.size());
            assertEquals("4600000000015,2,норм,7\n", new String(Files.readAllBytes(csvs.get(0)), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void uploadingBeforeLoggingInSaysSo() throws Exception {
        TextView msg = upload();
        // The message names the missing file, and the csv folder stays absent, so no upload
        // reached the server.
        assertEquals("Не заданы login/passwd на сервере. Err:" + files + "/authdata.txt", msg.getText().toString());
        assertFalse(Files.exists(data.resolve("csv")));
    }

    @Test
    public void syncSendsThePhonesPhotoAndNoteAndBringsTheServersNote() throws Exception {
        write("authdata.txt", LOGIN);
        write("fio.txt", FIO);
        sheet(FIO + ".xlsx", new Object[]{"Стол", "4600000000015", 2}, new Object[]{"Стул", "4600000000022", 3});
        write("4600000000015/4600000000015.txt", "Склад 1");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(files, "4600000000015/4600000000015.jpg"));
        // a photo that the server fails to read: its error answer is no photo
        Files.createDirectories(data.resolve("files/4600000000022.jpg"));
        start();
        ActivitySync sync = open(R.id.menuitem_sync, ActivitySync.class).get();
        sync.findViewById(R.id.syncbutton).performClick();
        TextView msg = sync.findViewById(R.id.msg);
        waitFor(() -> msg.getText().toString().equals("Синхронизация завершена."));

        // The server's note for the second barcode is saved on the phone with a trailing newline.
        assertEquals("Кабинет 205, у окна\n", read("4600000000022/4600000000022.txt"));
        // The folder made above passes the server's existence check but can't be read, so the 500
        // error reply leaves no photo on the phone.
        assertFalse(new File(files, "4600000000022/4600000000022.jpg").exists());
        // The phone's note and photo arrive on the server unchanged.
        assertEquals("Склад 1", new String(Files.readAllBytes(data.resolve("files/4600000000015.txt")), StandardCharsets.UTF_8));
        assertArrayEquals(Files.readAllBytes(new File(files, "4600000000015/4600000000015.jpg").toPath()),
                Files.readAllBytes(data.resolve("files/4600000000015.jpg")));
    }
}
