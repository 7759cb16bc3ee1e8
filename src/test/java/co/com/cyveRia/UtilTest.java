/*
 * Checks Util helpers under Robolectric: creating the storage folder, the Coordenadas table in
 * Database.db under Util.DirApp(), the distance function, Redondear's rounding, the ObtenerFechaId
 * timestamp and MostrarAlertDialog. count() runs one query against that database and returns the
 * first column of the first row.
 */
package co.com.cyveRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Opens the database read-only for each query, so it sees only what Util has already written,
     * and closes the cursor and then the database even if the query fails. The query must return
     * at least one row.
     */
    private static int count(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(Util.DirApp(), "Database.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void coordinatesAreStoredThenClearedKeepingTheTable() {
        File folder = new File(Environment.getExternalStorageDirectory(), "aceleration");
        Util.createFolder();
        assertTrue(folder.isDirectory());

        Coordenada coordenada = new Coordenada();
        coordenada.latitud = 4.6;
        coordenada.longitud = -74.08;
        coordenada.tiempo = 1234L;
        // With no Coordenadas table yet, the insert reports false instead of throwing.
        assertFalse(Util.insertarCoordenada(coordenada));

        assertTrue(Util.crearTablaCoordenadas());
        // A second create also returns true, so creating a table that already exists is not
        // treated as failure.
        assertTrue(Util.crearTablaCoordenadas());
        assertTrue(Util.insertarCoordenada(coordenada));
        assertEquals(1, count("SELECT COUNT(*) FROM Coordenadas WHERE latitud = 4.6 AND longitud = -74.08 AND tiempo = 1234"));

        assertTrue(Util.BorrarInfoTemp());
        assertEquals(0, count("SELECT COUNT(*) FROM Coordenadas"));
        // BorrarInfoTemp deletes the rows but leaves the table itself, which still appears in
        // sqlite_master.
        assertEquals(1, count("SELECT COUNT(*) FROM sqlite_master WHERE name = 'Coordenadas'"));
    }

    @Test
    public void distanceIsHaversineInKilometres() {
        // One degree of latitude on a sphere of radius 6371 km is 6371 × π/180 ≈ 111.195 km, which
        // is the value expected here.
        assertEquals(111.195, DistanceAlgorithm.calculateDistance(0, 0, 1, 0), 1e-3);
    }

    @Test
    public void redondearRoundsHalfAwayFromZeroAndLeavesShortValues() {
        // Values with no more decimals than asked come back unchanged: "5" is not padded to
        // "5.00", and "2.5" stays "2.5" at two places.
        assertEquals("5", Util.Redondear("5", 2));
        assertEquals("2.5", Util.Redondear("2.5", 2));
        assertEquals("1.3", Util.Redondear("1.26", 1));
        // Negative values round away from zero, -1.26 to -1.3. A half rounds up as well, 12.5 to
        // 13 rather than the even 12.
        assertEquals("-1.3", Util.Redondear("-1.26", 1));
        assertEquals("13", Util.Redondear("12.5", 0));
    }

    @Test
    public void fechaIdIsTheCurrentSecondDayFirst() throws Exception {
        // Cut to whole seconds because the id carries no milliseconds, so a parsed time in the
        // same second as the start still passes.
        long before = System.currentTimeMillis() / 1000 * 1000;
        String id = Util.ObtenerFechaId();
        long at = new SimpleDateFormat("ddMMyyyyHHmmss").parse(id).getTime();
        assertTrue(id.matches("\\d{14}"));
        assertTrue(at >= before && at <= System.currentTimeMillis());
    }

    @Test
    public void alertDialogShowsMessageAndClosesOnlyOnAceptar() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Util.MostrarAlertDialog(activity, "Sin GPS");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sin GPS", shadowOf(dialog).getMessage().toString());
        // Not cancelable, so the back key or a touch outside cannot close it. Only the positive
        // button can.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the dismissal has happened before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
