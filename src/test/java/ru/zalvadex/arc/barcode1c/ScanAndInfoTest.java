/*
 * Each test starts with a two-item sheet and no saved count. It then either answers the main
 * screen's scanner intent or drives the item-info screen, writing a photo where the camera intent
 * points.
 */
package ru.zalvadex.arc.barcode1c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Job 3, scan a barcode, and job 11, item info: the scanner and the camera are the device. */
public class ScanAndInfoTest extends AppTest {
    /**
     * Both rows are uncounted because no csv exists at start.
     */
    static final String TABLE = "Стол|4600000000015|2|0|норм";
    static final String CHAIR = "Стул|4600000000022|3|0|норм";

    @Before
    public void startWithASheet() throws Exception {
        write("fio.txt", FIO);
        sheet(FIO + ".xlsx", new Object[]{"Стол", "4600000000015", 2}, new Object[]{"Стул", "4600000000022", 3});
        start();
    }

    /** Picks Scan and answers the scanner's intent as ZXing's scanner does. */
    void scan(String code, String format) {
        menu(R.id.menuitem_scan);
        // Peeked so that back can take this intent and answer it.
        Intent scanner = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        main.pause();
        // The child is null because the scanner runs outside the app; the result carries the code
        // and its format.
        back(null, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
    }

    @Test
    public void aScannedCodeIsCountedAndPutFirstAndAnUnknownOneIsForeign() throws Exception {
        // Стул goes from 0 to 1 counted and moves first. The unknown code then becomes a foreign
        // row at the top with no name, 0 and н, and its line starts the csv.
        scan("4600000000022", "EAN_13");
        assertEquals(Arrays.asList("Стул|4600000000022|3|1|норм", TABLE), rows());
        scan("2000000000022", "EAN_13");
        assertEquals("|2000000000022|0|1|н", rows().get(0));
        assertTrue(read(FIO + ".csv").startsWith("2000000000022,1,н,"));
    }

    @Test
    public void aCodeOfAnotherFormatIsDropped() {
        // The code is known, yet in QR_CODE format nothing is counted and the order stays.
        scan("4600000000022", "QR_CODE");
        assertEquals(Arrays.asList(TABLE, CHAIR), rows());
    }

    @Test
    public void itemInfoSavesAPhotoAndANoteAndShowsThemAgain() throws Exception {
        ViewGroup chair = (ViewGroup) ((TableLayout) main.get().findViewById(R.id.tproducts)).getChildAt(1);
        // Child 1 is the barcode cell; clicking it starts ActivityInfo, which the test builds from
        // that intent.
        chair.getChildAt(1).performClick();
        Intent infoIntent = shadowOf(main.get()).getNextStartedActivity();
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class, infoIntent).setup().get();

        info.findViewById(R.id.callCameraButton).performClick();
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes an 8×8 JPEG to the EXTRA_OUTPUT Uri, as a camera app does, before the OK result
        // comes back.
        try (OutputStream out = info.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        EditText places = info.findViewById(R.id.places);
        places.requestFocus();
        places.setText("Кабинет 12");
        info.findViewById(R.id.saveButton).performClick();

        // Photo and note land in a folder named after the barcode. The note is saved as typed but
        // shown again with a trailing newline.
        assertTrue(new File(files, "4600000000022/4600000000022.jpg").length() > 0);
        assertEquals("Кабинет 12", read("4600000000022/4600000000022.txt"));
        ActivityInfo again = Robolectric.buildActivity(ActivityInfo.class, infoIntent).setup().get();
        assertEquals("Кабинет 12\n", ((EditText) again.findViewById(R.id.places)).getText().toString());
    }

    @Test
    public void itemInfoWithoutABarcodeSaysSo() {
        // Built with no intent extras, the screen puts its message in the places field.
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class).setup().get();
        assertEquals("Не задан barcode!", ((EditText) info.findViewById(R.id.places)).getText().toString());
    }
}
