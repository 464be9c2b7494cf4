/*
 * Checks what the first start shows: the sheet merged with the saved count once permissions
 * arrive, and the messages and rows when the sheet, the barcodes or the responsible person are
 * missing.
 */
package ru.zalvadex.arc.barcode1c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 1: open the app. */
public class OpenAppTest extends AppTest {

    @Test
    public void showsTheSheetMergedWithTheCountOnceThePermissionsAreGranted() throws Exception {
        write("fio.txt", FIO + "\n");
        sheet(FIO + ".xlsx", new Object[]{"Стол", "4600000000015", 2}, new Object[]{"Стул", "4600000000022", 3});
        write(FIO + ".csv", "4600000000022,1,н,5\n");
        // Built without granting permissions, so the table stays empty until the permission
        // answer.
        main = Robolectric.buildActivity(ActivityMain.class, launcher()).setup();
        assertEquals(Arrays.asList(), rows());

        PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        // Grants what the activity asked for, then replays the answer between pause and resume, as
        // happens when the permission dialog closes.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.pause();
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        main.resume();

        // Стул, counted in the csv, comes ahead of Стол although the sheet lists it second.
        assertEquals(Arrays.asList("Стул|4600000000022|3|1|н", "Стол|4600000000015|2|0|норм"), rows());
    }

    @Test
    public void withNoSheetYetSaysSoAndShowsTheCountAsForeignRows() throws Exception {
        write("fio.txt", FIO);
        write(FIO + ".csv", "4600000000022,1,н,5\n");
        start();
        assertTrue(ShadowToast.showedToast("Пока не скачан файл " + FIO + ".xlsx"));
        // With no sheet, the counted barcode shows as a foreign row, and the csv is left as it
        // was, ts 5 included.
        assertEquals(Arrays.asList("|4600000000022|0|1|н"), rows());
        assertEquals("4600000000022,1,н,5\n", read(FIO + ".csv"));
    }

    @Test
    public void rowsWithNoBarcodeInTheSheetKeepTheirInventoryNumbers() throws Exception {
        write("fio.txt", FIO);
        sheet(FIO + ".xlsx", new Object[]{"Стол", "", 2}, new Object[]{"Стул", "", 3});
        start();
        // An empty barcode cell gives way to the inventory number from column 3, here ВА-0 and
        // ВА-1.
        assertEquals(Arrays.asList("Стол|ВА-0|2|0|норм", "Стул|ВА-1|3|0|норм"), rows());
    }

    @Test
    public void aResultComingBackToARecreatedScreenIsDrawn() throws Exception {
        write("fio.txt", FIO);
        sheet(FIO + ".xlsx", new Object[]{"Стол", "4600000000015", 2});
        start();
        // A second main screen, created but not resumed, gets a cancelled result of the 1C data
        // request before resume, as after the screen is recreated; it still draws the table.
        main = Robolectric.buildActivity(ActivityMain.class, launcher()).create().start().postCreate(null);
        main.get().onActivityResult(ActivityMain.REQUEST_GET_1C_DATA, Activity.RESULT_CANCELED, null);
        main.resume();
        assertEquals(Arrays.asList("Стол|4600000000015|2|0|норм"), rows());
    }

    @Test
    public void withNoResponsiblePersonChosenSaysSo() throws Exception {
        start();
        assertTrue(ShadowToast.showedToast("Не задано ФИО матответственного."));
        assertEquals(Arrays.asList(), rows());
    }
}
