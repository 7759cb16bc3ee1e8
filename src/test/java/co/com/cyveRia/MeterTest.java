/*
 * Robolectric tests that run MainActivity's toggle and back-key dialog and check what MyService
 * does with a faked microphone. Before each test, the fake audio source returns alternating 50 and
 * -50 samples, so every level MyService computes is 50. Each test presses the toggle and idles the
 * main looper. It waits while the recording thread reads, then idles again so the posted
 * broadcasts reach the screen. The running list of HostContextImpl shows whether the service is
 * up.
 */
package co.com.cyveRia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The meter as Android runs it: the started intent creates MyService, which is then listed as running. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class MeterTest {
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private ToggleButton toggle;

    @Before
    public void microphoneHearsLevel50() {
        // The list is static, so it is cleared here or services from an earlier test would still
        // be counted.
        HostContextImpl.running.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Alternating signs keep the mean absolute value fixed. For example, four samples
                // 50, -50, 50, -50 sum to 200 in absolute value, and 200 / 4 gives 50.
                for (int i = offset; i < offset + size; i++) {
                    data[i] = (short) (i % 2 == 0 ? 50 : -50);
                }
                // Reporting the full size means the service's read count is never 0, so its
                // average never becomes NaN.
                return size;
            }
        });
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        toggle = activity.findViewById(R.id.togglebutton);
    }

    /**
     * recreate builds a new activity instance, so the activity and toggle references must be
     * fetched again before use.
     */
    private void rotate() {
        screen.recreate();
        activity = screen.get();
        toggle = activity.findViewById(R.id.togglebutton);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's recording thread read a few times, then delivers what it sent. */
    private void listen() throws InterruptedException {
        // At 75 ms per loop, 400 ms lets the recording thread read about five times.
        Thread.sleep(400);
        // The first idle runs the runnables that updateGUI posted, which send the broadcasts. The
        // second idle runs any work those deliveries queued.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressAfter(long millisSinceLastPress) {
        // Backdating the last-press time stands in for real waiting. The test below shows that a
        // 2500 ms gap leaves the meter running, while a 4500 ms gap stops it.
        activity.tiempoUltimoClick = System.currentTimeMillis() - millisSinceLastPress;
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

        // Moving the looper clock on by 3 s is what lets the max/min line switch from dashes to
        // real values.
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
    public void rotatedScreenKeepsReadingAndStopsTheMeter() throws Exception {
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rotate();
        assertTrue(toggle.isChecked());
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        listen();
        assertEquals("50", ((TextView) activity.findViewById(R.id.txtVelocidad)).getText().toString());

        pressAfter(4500);
        assertTrue(HostContextImpl.running.isEmpty());
        assertEquals("Start Decibel Sound Meter", toggle.getText().toString());
    }

    @Test
    public void secondStartKeepsTheOneRecorder() throws Exception {
        // startCommand reaches MyService.onStart. Reading the private audio field by reflection
        // shows that the second start returns early, because audio is already set.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        Field audio = MyService.class.getDeclaredField("audio");
        audio.setAccessible(true);
        AudioRecord first = (AudioRecord) audio.get(service.get());
        service.startCommand(0, 2);
        assertSame(first, audio.get(service.get()));
        service.destroy();
    }

    @Test
    public void backAsksAndYesStopsTheMeterAndExits() {
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // true means the activity handled the back key and showed its confirmation dialog rather
        // than closing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close Application?", shadowOf(dialog).getMessage().toString());
        // The negative answer must leave the activity open and the service still running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(1, HostContextImpl.running.size());

        yesExits();
    }

    @Test
    public void rotatedScreenExitsCleanly() {
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rotate();
        yesExits();
    }

    @SuppressWarnings("removal")
    private void yesExits() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SecurityManager before = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException so the test JVM survives.
        // checkPermission is left empty so that setting the old manager back in finally is
        // allowed.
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
            // Reached only if pressing yes never tried to exit.
            fail("salir() did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // After the exit attempt, the activity must be finishing and the service must be gone.
        assertTrue(activity.isFinishing());
        assertTrue(HostContextImpl.running.isEmpty());
    }
}
