package co.com.cyveRia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The meter as Android runs it: the started intent creates MyService, which is then listed as running. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class MeterTest {
    private MainActivity activity;
    private ToggleButton toggle;

    @Before
    public void microphoneHearsLevel50() {
        HostContextImpl.running.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 50);
                return size;
            }
        });
        activity = Robolectric.setupActivity(MainActivity.class);
        toggle = activity.findViewById(R.id.togglebutton);
    }

    /** Lets the service's recording thread read a few times, then delivers what it sent. */
    private void listen() throws InterruptedException {
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressAfter(long millisSinceLastPress) {
        activity.tiempoClick1 = System.currentTimeMillis() - millisSinceLastPress;
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void togglePressShowsLevelAndSecondPressStops() throws Exception {
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle.isChecked());
        assertEquals("Stop Decibel Sound Meter", toggle.getText().toString());
        assertEquals(1, HostContextImpl.running.size());

        TextView level = activity.findViewById(R.id.txtVelocidad);
        TextView maxMin = activity.findViewById(R.id.textoMaximoMinimo);
        listen();
        assertEquals("50", level.getText().toString());
        assertEquals(Color.GREEN, level.getCurrentTextColor());
        assertEquals("Max Value: ----     Min Value: ----", maxMin.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        listen();
        assertEquals("Max Value: 50     Min Value: 50", maxMin.getText().toString());

        pressAfter(2500);
        assertEquals(1, HostContextImpl.running.size());

        pressAfter(4500);
        assertTrue(HostContextImpl.running.isEmpty());
        assertFalse(toggle.isChecked());
        assertEquals("Start Decibel Sound Meter", toggle.getText().toString());
        assertEquals("0", level.getText().toString());
        assertEquals(Color.WHITE, level.getCurrentTextColor());
        assertEquals("Max Value: ----     Min Value: ----", maxMin.getText().toString());
    }

    @Test
    @SuppressWarnings("removal")
    public void backAsksAndYesStopsTheMeterAndExits() {
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close Application?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(1, HostContextImpl.running.size());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SecurityManager before = System.getSecurityManager();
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
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("salir() did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(activity.isFinishing());
        assertTrue(HostContextImpl.running.isEmpty());
    }
}
