/*
 * Exercises MainActivity on its own: the start screen's texts, colours and banner, the volume
 * dialog and its stored preference, how incoming levels are shown and coloured, the max/min line
 * that fills only after three seconds, and the GPS check. Levels are injected by sending the same
 * broadcast action and "velocidad" extra that MyService uses, so the activity's receiver handles
 * them as it would handle real readings. The @Before method gives each test a fresh activity.
 */
package co.com.cyveRia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;

    @Before
    public void openMainScreen() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Same "volumen" file and "valor" key that MyService.sonido reads, so a value saved through
     * the dialog sets the alarm volume.
     */
    private SharedPreferences volume() {
        return activity.getSharedPreferences("volumen", Context.MODE_PRIVATE);
    }

    /**
     * Opens the config dialog through its button and returns the volume spinner inside it; the
     * dialog must be showing, or later presses would reach a stale dialog.
     */
    private Spinner openConfig() {
        activity.findViewById(R.id.btnConfig).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.spVendedores);
    }

    /**
     * Clicks a button in the latest dialog, then idles the main looper so posted work such as
     * dismissal has run before the checks.
     */
    private void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsLegendAboutTextBannerAndStoppedMeter() {
        assertEquals("Sound Decibel Meter\nDeveloped by Sample Soft\n",
                ((TextView) activity.findViewById(R.id.txtAbout)).getText().toString());
        assertTrue(((LinearLayout) activity.findViewById(R.id.lypropaganda)).getChildAt(0) instanceof AdView);
        assertEquals("0", ((TextView) activity.findViewById(R.id.txtVelocidad)).getText().toString());
        assertEquals("Start Decibel Sound Meter",
                ((ToggleButton) activity.findViewById(R.id.togglebutton)).getText().toString());
        TextView high = activity.findViewById(R.id.texto4);
        assertEquals("> 100dB = High - High", high.getText().toString());
        // The legend's top band is red, the same colour that readings above 100 get in the colour
        // test.
        assertEquals(Color.RED, high.getCurrentTextColor());
    }

    @Test
    public void configDialogStoresChosenVolumeOnlyOnAceptar() {
        Spinner volumes = openConfig();
        // Ten choices with "70" preselected, which is also the default sonido falls back to when
        // nothing is stored.
        assertEquals(10, volumes.getCount());
        assertEquals("70", volumes.getSelectedItem());

        volumes.setSelection(3);
        // Cancel must close the dialog without writing the key at all.
        press(R.id.btnCancelara);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(volume().contains("valor"));

        volumes = openConfig();
        volumes.setSelection(3);
        // The item at index 3 is "40", and only Aceptar stores it.
        press(R.id.btnAceptar);
        assertEquals("40", volume().getString("valor", null));

        // Reopening the dialog preselects the stored value rather than the default.
        assertEquals("40", openConfig().getSelectedItem());
    }

    @Test
    public void readingsAreColouredAsTheLegendAndSeedMaxMinAfter3s() {
        ToggleButton toggle = activity.findViewById(R.id.togglebutton);
        // The toggle is checked before ejecutar is called, which is the running state the readings
        // are expected to arrive in.
        toggle.setChecked(true);
        activity.ejecutar();
        TextView level = activity.findViewById(R.id.txtVelocidad);
        TextView maxMin = activity.findViewById(R.id.textoMaximoMinimo);
        // Each pair sits on a band edge: 19 white; 20 and 70 green; 71 and 100 yellow; 101 red.
        // Both sides of every boundary are covered.
        String[] readings = {"19", "20", "70", "71", "100", "101"};
        int[] colours = {Color.WHITE, Color.GREEN, Color.GREEN, Color.YELLOW, Color.YELLOW, Color.RED};
        for (int i = 0; i < readings.length; i++) {
            activity.sendBroadcast(new Intent("co.com.cyveRia.updateui").putExtra("velocidad", readings[i]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(readings[i], level.getText().toString());
            // The reading is passed as the failure message, so a colour mismatch names the value
            // that caused it.
            assertEquals(readings[i], colours[i], level.getCurrentTextColor());
        }
        // Six readings have arrived, but before three seconds pass the max/min line still shows
        // dashes.
        assertEquals("Max Value: ----     Min Value: ----", maxMin.getText().toString());

        // After the looper clock moves three seconds, only later readings count: 30, 90 and 10
        // give max 90 and min 10, and the earlier 101 is not included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (String reading : new String[]{"30", "90", "10"}) {
            activity.sendBroadcast(new Intent("co.com.cyveRia.updateui").putExtra("velocidad", reading));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Max Value: 90     Min Value: 10", maxMin.getText().toString());
    }

    @Test
    public void gpsCheckStartsMeterOrOffersLocationSettings() {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, CheckGPS shows a dialog whose positive button opens location
        // settings, and no service is started.
        shadowOf(location).setProviderEnabled("gps", false);
        activity.CheckGPS();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());

        // With GPS on and the toggle checked, CheckGPS is expected to start MyService.
        shadowOf(location).setProviderEnabled("gps", true);
        ((ToggleButton) activity.findViewById(R.id.togglebutton)).setChecked(true);
        activity.CheckGPS();
        assertEquals(MyService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
