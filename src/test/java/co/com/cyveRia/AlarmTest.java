/*
 * Checks the service's alarm outputs under Robolectric: MediaPlayer playback at the stored volume,
 * SoundPool playback that waits for loading, and two-second vibration from both the service and
 * the main activity. Each test takes MyService through create only, so onStart never runs and no
 * recorder or recording thread exists. A create listener collects every MediaPlayer as it is made,
 * so the test can inspect each player after the calls return.
 */
package co.com.cyveRia;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Test
    public void alarmPlaysOnceAtTheStoredVolume() throws Exception {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        try (InputStream alarm = service.getResources().openRawResource(R.raw.alarm)) {
            // The alarm resource is expected to begin with a RIFF header, and readNBytes(4) reads
            // exactly those four bytes.
            assertEquals("RIFF", new String(alarm.readNBytes(4), StandardCharsets.US_ASCII));
        }
        List<MediaPlayer> players = new ArrayList<>();
        // Players are added in creation order, which is what the index-based checks below rely on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Giving the resource URI a 600 ms duration lets the shadow players prepare and play, and
        // the one-second idle at the end lets playback finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://co.com.cyveRia/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(600, 0));

        // sonido reads this "40" and divides it by 100, so the first player's volume must come out
        // as 0.4.
        service.getSharedPreferences("volumen", Context.MODE_PRIVATE).edit().putString("valor", "40").commit();
        service.sonido();
        Util.playSound4(service);

        // sonido and Util.playSound4 are expected to create one player each, in that order, so
        // index 0 is sonido's player.
        assertEquals(2, players.size());
        assertTrue(players.get(0).isPlaying());
        assertFalse(players.get(0).isLooping());
        assertEquals(0.4f, shadowOf(players.get(0)).getLeftVolume(), 1e-6);
        assertTrue(players.get(1).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time is more than the 600 ms duration, so the second player should
        // have completed and been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void soundPoolPlaysOnlyOnceLoaded() throws Exception {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        service.inicializarSonido();
        // soundPool is private, so reflection fetches the pool that inicializarSonido created in
        // order to reach its shadow.
        Field field = MyService.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(service);

        // No load callback has fired yet, so loaded is still false and this play must do nothing.
        service.play();
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.alarm));
        // This fires the listener set in inicializarSonido, which sets loaded and lets the next
        // play go through.
        shadowOf(pool).notifyResourceLoaded(R.raw.alarm, true);
        service.play();
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.alarm));
    }

    @Test
    public void bothVibrateForTwoSeconds() {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        service.vibrar();
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The vibrator is reset so that the activity's call is measured on its own and not mixed
        // with the service's earlier one.
        shadowOf(vibrator).reset();
        activity.vibrar();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());
    }
}
