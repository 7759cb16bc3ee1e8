package co.com.cyveRia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.util.Date;
import java.util.Vector;

/*********************************************
 *
 * Servicio que graba sonido del microfono y envia periodicamente el nivel
 * registrado a la aplicacion mediante un broadcast.
 *
 */

public class MyService extends Service{

    /**
     * Receivers must register for exactly this action string to get the level updates.
     */
    public static final String BROADCAST_ACTION = "co.com.cyveRia.updateui";

    /// ESPACIO PARA LA GRABACION DE SONIDO -----------------------

    private static final int SAMPLE_DELAY = 75 ; // tiempo de refresco del sonido



    /**
     * Sample rate in Hz, used both to size the buffer and to open the recorder.
     */
    private static final int sampleRate = 8000;
    private Thread thread;
    private AudioRecord audio;
    private int bufferSize;

    //Para enviar datos a la aplicacion.
    Intent intent ;

    /// ------------------------------------------------------------

    /// ESPACIO PARA LA ACELEROMETRIA --------------------------------
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private int soundID;
    private SoundPool soundPool;
    String tag = "TestService";
    private float timestamp;
    boolean loaded = false;
    Date lastUpdate;
    float appliedAcceleration = 0;
    float currentAcceleration = 0;
    float velocity = 0;
    float mph;
    private final float[] deltaRotationVector = new float[4];
    int velocidad;
    double velocidad2;
    Vector<Double> datos ;
    private static final float NS2S = 1.0f / 1000000000.0f;
    float axisX=0;
    float axisY=0;
    float axisZ=0;
    float aceleration=0;

    private long mLastClickTime = 0;
    /// ---------------------------------------------------------------


    // Variable para guardar el ultimo sonido registrado, se envia como "velocidad";
    private double lastLevel = 0;

    // Variable para ejecucion del hilo
    Handler handler = new Handler();

    public void onAccuracyChanged(Sensor arg0, int arg1) {
            }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(tag, "Service created...");

        intent = new Intent(BROADCAST_ACTION);


        // Obtener tamano de buffer ------
        try {
            // The minimum size comes back in bytes. The same number sizes the AudioRecord in
            // onStart and the short array in readAudioBuffer. If this throws, bufferSize stays 0.
            bufferSize = AudioRecord
                    .getMinBufferSize(sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
        }catch (Exception e) {
            Log.e("TrackingFlow", "Exception", e);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(tag, "Service started...");
        // A second start keeps the recorder and thread that are already running.
        if (audio != null) return;

        /// Grabar -------------------------------



        // Create a new AudioRecord object to record the audio.
        audio= new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        // Recording starts before the reader thread exists, so its first read already finds
        // samples.
        audio.startRecording();

        thread = new Thread(new Runnable() {

            public void run() {
                // The loop must also stop when the field is null. Catching InterruptedException in
                // sleep clears the interrupt flag, so onDestroy setting thread to null is what
                // reliably ends it.
                while (thread != null && !Thread.currentThread().isInterrupted()) {

                    // Let's make the thread sleep for a the approximate sampling time
                    try {
                        // 75 ms between reads gives about 13 level updates per second (1000 / 75 ≈
                        // 13.3).
                        Thread.sleep(SAMPLE_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    readAudioBuffer();// Leer el nivel de sonido del buffer.

                    updateGUI(); // Actualizar la interfaz para enviar el sonido reconocido
                }
            }
        });

        thread.start();

    }

    private void readAudioBuffer() {

        try {
            short[] buffer = new short[bufferSize];

            double amplitude = 0;

            if (audio != null) {

                // The result is the number of shorts read, or a negative error code. With a
                // negative code the loop runs zero times and the level becomes 0. A result of 0
                // gives 0.0 / 0, which is NaN.
                int bufferReadResult = audio.read(buffer, 0, bufferSize);

                for (int i = 0; i < bufferReadResult; i++)
                    amplitude += Math.abs(buffer[i]);

                // This is the mean absolute sample. For example, samples 400, -100 and 300 sum to
                // 800, and 800 / 3 gives about 267.
                amplitude = Math.abs(amplitude/bufferReadResult);

                // Written on the recording thread and read on the main thread when updateGUI's
                // runnable runs.
                lastLevel = amplitude;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // Thread and AudioRecord related
        thread.interrupt();
        // Clearing the field ends the recording loop even if the interrupt was swallowed during
        // sleep.
        thread = null;

        try
        {
            if(audio != null)
            {
                // Stop comes before release. Setting audio to null afterwards makes
                // readAudioBuffer skip further reads.
                audio.stop() ;
                audio.release() ;
                audio = null ;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace() ;
        }
    }




    public void onSensorChanged_(int arg0, float[] se) {

        // Se obtienen la aceleracion en los tres ejes espaciales.
        double x = se[0];
        double y = se[1];
        double z = se[2];

        // Se guarda la aceleracion contando la aceleracion de la gravedad
        currentAcceleration = (float)Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));

        // Se actualiza la velocidad
        updateVelocity();

        // Se actualiza el ultimo valor de la aceleracion sin contar la aceleracion gravitacional
        // para que sea esta la aceleracion aplicada por el usuario
        appliedAcceleration = currentAcceleration;



    }

    public void onSensorChanged__(SensorEvent se) {

        // Se obtienen la aceleracion en los tres ejes espaciales.
        double x = se.values[0];
        double y = se.values[1];
        double z = se.values[2];

        // Se guarda la aceleracion contando la aceleracion de la gravedad
        currentAcceleration = (float)Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));

    }

    public void onSensorChanged(SensorEvent se) {

            axisX = se.values[0];
            axisY = se.values[1];
            axisZ = se.values[2];

            aceleration = (float)Math.sqrt(axisX*axisX + axisY*axisY + axisZ*axisZ);
            // Converts the magnitude to multiples of g. A device at rest gives about 1.0.
            aceleration = aceleration/SensorManager.GRAVITY_EARTH;

            // updateGUI only sends lastLevel, so each sensor event re-broadcasts the last sound
            // level.
            updateGUI();

        }

    public void vibrar()
    {

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 2000 ms.
        v.vibrate(2000);

    }


    public  void inicializarSonido()
    {

        // At most 10 sounds can play at once on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                // play() does nothing until this flag is set.
                loaded = true;
            }
        });
        soundID = soundPool.load(this, R.raw.alarm, 1);

    }

    public void  play()
    {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A ratio from 0 to 1 of the current music volume. For example, 7 of 15 gives about 0.47.
        float volume = actualVolume / maxVolume;
        // Is the sound loaded already?
        if (loaded) {
            // Priority 1, no looping, normal playback rate.
            soundPool.play(soundID, volume, volume, 1, 0, 1f);
            Log.e("Test", "Played sound");
        }

    }

    public void  sonido()
    {

// Obtener el volumen de preferencia
        int volume = Integer.parseInt(getSharedPreferences("volumen", Context.MODE_PRIVATE).getString("valor", "70"));

        MediaPlayer mp = MediaPlayer.create(this, R.raw.alarm );
        mp.setLooping(false);
        mp.setOnCompletionListener(Util.LIBERAR_AL_TERMINAR);
        float nivelVolumen;
        // Converts the percentage to MediaPlayer's 0–1 scale: 70 becomes 0.7.
        nivelVolumen=(float)(volume/100.0);
        mp.setVolume(nivelVolumen, nivelVolumen);
        mp.start();

    }

    private void updateVelocity()
    {

        Date actual = new Date(System.currentTimeMillis());
        long diferenciaTiempo = actual.getTime() - lastUpdate.getTime();
        lastUpdate.setTime(actual.getTime());
        // Integer division gives whole seconds, so a 1999 ms gap counts as 1 s.
        velocity = appliedAcceleration * (diferenciaTiempo / 1000);
        appliedAcceleration = currentAcceleration;

    }



    private void updateGUI() {

        handler.post(new Runnable() {
            public void run() {

                // Enviar el sonido reconocido
                intent.putExtra("velocidad", Util.Redondear(String.valueOf(lastLevel), 0));
                sendBroadcast(intent);

            }
        });

    }






    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

}
