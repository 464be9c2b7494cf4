/*
 * Each test starts from a three-item sheet and a saved count covering two of its items plus one
 * barcode the sheet lacks. The setup checks that the merge shows four rows with the unknown
 * barcode first. Each test then drives one control or menu item and checks the table and the
 * rewritten csv.
 */
package ru.zalvadex.arc.barcode1c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;

/** Jobs 2, 4 to 10: find, un-count, status, status column, save, clear, remove foreign, quit. */
public class MainScreenTest extends AppTest {
    /**
     * The unknown barcode's row: no name, 1C quantity 0, counted 1, status н.
     */
    static final String FOREIGN = "|2000000000015|0|1|н";
    static final String TABLE = "Стол|4600000000015|2|0|норм";
    static final String CHAIR = "Стул|4600000000022|3|1|норм";
    static final String CUPBOARD = "Шкаф|4600000000046|1|2|норм";
    /**
     * A csv line is barcode,counted,status,ts. These are the three named rows as saved after the
     * merge, Стол with 0 and норм although the loaded csv lacked it. The foreign line is saved
     * ahead of them, as FOREIGN_CSV + CSV.
     */
    static final String CSV = "4600000000015,0,норм,0\n4600000000022,1,норм,0\n4600000000046,2,норм,0\n";
    static final String FOREIGN_CSV = "2000000000015,1,н,0\n";

    @Before
    public void startWithACount() throws Exception {
        write("fio.txt", FIO);
        sheet(FIO + ".xlsx", new Object[]{"Стол", "4600000000015", 2}, new Object[]{"Стул", "4600000000022", 3},
                new Object[]{"Шкаф", "4600000000046", 1});
        write(FIO + ".csv", "4600000000022,1,норм,0\n4600000000046,2,норм,0\n2000000000015,1,н,0\n");
        start();
        assertEquals(Arrays.asList(FOREIGN, TABLE, CHAIR, CUPBOARD), rows());
    }

    ViewGroup row(int i) {
        return (ViewGroup) ((TableLayout) main.get().findViewById(R.id.tproducts)).getChildAt(i);
    }

    @Test
    public void findKeepsTheRowsWhoseNameOrBarcodeHoldTheTextInAnyCase() {
        EditText find = main.get().findViewById(R.id.findText);
        find.setText("СТУ");
        assertEquals(Arrays.asList(CHAIR), rows());
        find.setText("0046");
        assertEquals(Arrays.asList(CUPBOARD), rows());
        find.setText("");
        assertEquals(4, rows().size());
    }

    @Test
    public void theQuantityButtonTakesOneOffDownToZeroAndTheCsvFollows() throws Exception {
        // Child 3 of row 2 is the Стул counted cell: the first click takes 1 to 0, and the second
        // leaves it at 0.
        row(2).getChildAt(3).performClick();
        row(2).getChildAt(3).performClick();
        assertEquals("Стул|4600000000022|3|0|норм", rows().get(2));
        assertEquals(FOREIGN_CSV + CSV.replace("22,1", "22,0"), read(FIO + ".csv"));
    }

    @Test
    public void aChosenStatusIsSavedInTheCsv() throws Exception {
        ((Spinner) row(1).getChildAt(4)).setSelection(1);
        // Selection 1 of row 1's status spinner (child 4) is н; idle runs what the selection
        // posted before the save.
        idle();
        menu(R.id.menuitem_save);
        assertTrue(ShadowToast.showedToast("Данные сохранены на телефон"));
        assertEquals(FOREIGN_CSV + CSV.replace("15,0,норм", "15,0,н"), read(FIO + ".csv"));
    }

    @Test
    public void theStatusColumnComesAndGoes() {
        // The first pick drops the fifth, status, cell from every row; the second brings it back.
        menu(R.id.menuitem_statecolumnvisible);
        assertEquals("Стол|4600000000015|2|0", rows().get(1));
        menu(R.id.menuitem_statecolumnvisible);
        assertEquals(TABLE, rows().get(1));
    }

    @Test
    public void clearEmptiesTheListAndTheSavedCsv() throws Exception {
        menu(R.id.menuitem_clear_csv);
        assertEquals(Arrays.asList(), rows());
        assertTrue(ShadowToast.showedToast("Список сканированных кодов очищен"));
        // Both toasts show: one for the clearing and one because the list is then empty.
        assertTrue(ShadowToast.showedToast("Список сканированных кодов пуст."));
        assertFalse(new File(files, FIO + ".csv").exists());
    }

    @Test
    public void removeForeignKeepsTheNamedRows() throws Exception {
        menu(R.id.menuitem_rm_foreign);
        assertEquals(Arrays.asList(TABLE, CHAIR, CUPBOARD), rows());
        assertEquals(CSV, read(FIO + ".csv"));
    }

    @Test
    public void stopFinishesTheTaskAndEndsTheProcess() {
        SecurityManager none = System.getSecurityManager();
        // Allows every permission but vetoes exit, so System.exit throws with its status instead
        // of ending the test JVM. The previous manager is put back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            menu(R.id.menuitem_stop_application);
            fail("the process goes on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
        // The activity was finished before the exit was attempted.
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void partlyCountedAndOvercountedRowsHaveTheirOwnColours() {
        // Row 2 is Стул, counted 1 of 3; row 3 is Шкаф, counted 2 of 1.
        assertEquals(Color.rgb(255, 255, 224), ((ColorDrawable) row(2).getBackground()).getColor());
        assertEquals(Color.rgb(240, 230, 140), ((ColorDrawable) row(3).getBackground()).getColor());
    }
}
