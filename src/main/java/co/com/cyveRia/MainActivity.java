/*
 * Main screen of a decibel meter. The toggle button, debounced in onToggleClicked, reaches
 * ejecutar, which starts or stops MyService, binds to it and registers broadcastReceiver. Each
 * broadcast goes to updateUI, which colours the reading by loudness band and keeps a max and min
 * once a three-second warm-up has passed. isMyServiceRunning decides the button's text and icon in
 * onCreate, onResume and after each toggle, so the screen follows whether the service is actually
 * running. Also on this screen: an ad banner, a dialog that saves a spinner choice to the
 * "volumen" preferences, and a Back-key confirmation that stops the service and ends the process.
 */
package co.com.cyveRia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;

/**
 * Starts and stops MyService. Readings arrive through the "co.com.cyveRia.updateui" broadcast,
 * and the screen shows the current value plus the max and min since the last reset.
 */
public class MainActivity extends Activity {


    ToggleButton boton;
    /**
     * Wall-clock time in ms of the last accepted toggle. Starting at 0 lets the first click always
     * pass the 4000 ms gap.
     */
    public long tiempoUltimoClick=0;
    /**
     * currentMax and currentMin only hold values after updateUI has cleared primerVez. Until then
     * the screen shows "----".
     */
    public int currentMax = 0;
    public int currentMin = 0;
    boolean elServicioSeEstaEjecutando;
    /**
     * While true, the next counted reading sets both the max and the min to its own value.
     */
    boolean primerVez = true;
    TextView txtMaxMin;
    TextView txtVelocidad;
    TextView txtVelocidad2;

    ProgressDialog progressDialog;

    Dialog dialogoConfig;

    /**
     * elapsedRealtime of the last start or reset. Readings within 3000 ms of it are displayed but
     * left out of the max and min.
     */
    long mLastClickTime;

    ImageView iv;
	/**
	 * Both callbacks are empty, so the binding keeps no reference to the service's binder.
	 */
	protected ServiceConnection mServerConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder binder) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        addView();
        About();

        txtMaxMin = findViewById(R.id.textoMaximoMinimo);
        txtVelocidad = findViewById(R.id.txtVelocidad);
        txtVelocidad2 = findViewById(R.id.txtVelocidad2);

        txtVelocidad.setText("0");
        txtVelocidad.setTextColor(Color.WHITE);
        txtMaxMin.setText("Max Value: " + "----" + "     " + "Min Value: " + "----");
        primerVez = true;
        mLastClickTime = SystemClock.elapsedRealtime();


        txtVelocidad2.setText("Decibels");

        boton = findViewById(R.id.togglebutton);
		
		// Checked here so that a new instance of a running session shows Stop instead of Start.
		elServicioSeEstaEjecutando = isMyServiceRunning();
		
		if(elServicioSeEstaEjecutando){
			boton.setText("Stop Decibel Sound Meter");
			boton.setChecked(true);
			// A new instance, as after a rotation, takes up the readings of the running service.
			bindService(new Intent().setClassName("co.com.cyveRia", "co.com.cyveRia.MyService"), mServerConn, Context.BIND_AUTO_CREATE);
			registerReceiver(broadcastReceiver, new IntentFilter("co.com.cyveRia.updateui"));
		}else{
			boton.setText("Start Decibel Sound Meter");
			boton.setChecked(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        String fuente = "DS-DIGIT.TTF";

        // The digital-style font is loaded from assets on every resume and applies only to the big
        // reading.
        Typeface font = Typeface.createFromAsset(getBaseContext().getAssets(), fuente);
        txtVelocidad.setTypeface(font);

        TextView textoLeyenda = findViewById(R.id.texto);
        textoLeyenda.setText(Html.fromHtml("<u>0 - 20dB = Low - Low</u>"));
        textoLeyenda = findViewById(R.id.texto2);
        textoLeyenda.setText(Html.fromHtml("<u>20 - 70dB = Low - Average</u>"));
        textoLeyenda = findViewById(R.id.texto3);
        textoLeyenda.setText(Html.fromHtml("<u>70 - 100dB =   High</u>"));
        textoLeyenda = findViewById(R.id.texto4);
        textoLeyenda.setText(Html.fromHtml("<u>   > 100dB = High - High</u>"));

        // These colours match the bands that updateUI uses for the reading, so the legend doubles
        // as a key.
        textoLeyenda = findViewById(R.id.texto);
        textoLeyenda.setTextColor(Color.WHITE);
        textoLeyenda = findViewById(R.id.texto2);
        textoLeyenda.setTextColor(Color.GREEN);
        textoLeyenda = findViewById(R.id.texto3);
        textoLeyenda.setTextColor(Color.YELLOW);
        textoLeyenda = findViewById(R.id.texto4);
        textoLeyenda.setTextColor(Color.RED);


        // The service may have stopped while the activity was in the background. If it is gone,
        // the reading and the max and min are reset to their idle values.
        elServicioSeEstaEjecutando = isMyServiceRunning();

        if (elServicioSeEstaEjecutando) {
            boton.setText("Stop Decibel Sound Meter");
            boton.setChecked(true);
            boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
        } else {
            boton.setText("Start Decibel Sound Meter");
            boton.setChecked(false);
            boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.start, 0, 0, 0);

            txtVelocidad.setText("0");
            txtVelocidad.setTextColor(Color.WHITE);
            txtMaxMin.setText("Max Value: " + "----" + "     " + "Min Value: " + "----");
            primerVez = true;
            mLastClickTime = SystemClock.elapsedRealtime();
            txtVelocidad2.setText("Decibels");
        }
        txtMaxMin = findViewById(R.id.textoMaximoMinimo);
    }


    @Override
    protected void onPause() {
        super.onPause();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service keeps running; the next instance registers and binds again in onCreate.
        try {
            // Either call throws if this instance never registered or bound, as when it was
            // created while the service was stopped. The empty catch absorbs that.
            unregisterReceiver(broadcastReceiver);
            unbindService(mServerConn);
        } catch (Exception e) {}
    }


    /**
     * Vibrates whenever the first sensor value is non-zero.
     */
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.values[0] != 0) {
            vibrar();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    AdView adView;
    public void addView()
    {
        // The banner is created in code and added to the lypropaganda container, so the layout has
        // no AdView of its own.
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout layout = findViewById(R.id.lypropaganda);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public void vibrar(){
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibration length in milliseconds.
        v.vibrate(2000);
    }

	public void onClick(View v) {
		mostrarDialogoConfig();
	}

	@SuppressWarnings("deprecation")
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (MyService.class.getName().equals(service.service.getClassName())) {

	            return true;
	        }
	    }
	    return false;
	}
	

	public void onToggleClicked(View view) {
		Date fecha = new Date();
        long tiempoClick = fecha.getTime();
        // The absolute gap is used, so a clock moved backwards still counts as a gap. Example:
        // last accepted click at 10000 and a new one at 12500 gives 2500, which is not above 4000,
        // so the click is ignored.
        long tiempoTranscurrido = tiempoClick - tiempoUltimoClick;

        if (tiempoTranscurrido < 0)
            tiempoTranscurrido = tiempoTranscurrido * -1;

        if(tiempoTranscurrido>4000) {
            tiempoUltimoClick = tiempoClick;
            boton = findViewById(R.id.togglebutton);
            ejecutar();
        }
	}

    public void mostrarDialogoConfig() {
        // The dialog is built once and reused. Button listeners and the spinner adapter are set
        // again on every call.
        if (dialogoConfig == null) {
            dialogoConfig = new Dialog(this);
            dialogoConfig.requestWindowFeature(Window.FEATURE_LEFT_ICON);
            dialogoConfig.setContentView(R.layout.dialog_config);
           dialogoConfig.setTitle("Config Movement Alarm");
        }

        Button btnAceptar = dialogoConfig.findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Spinner spVolumen = dialogoConfig.findViewById(R.id.spVendedores);
                SharedPreferences preferencias = getSharedPreferences("volumen", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencias.edit();
                // The chosen item is stored as its display string under "valor" and read back
                // below.
                editor.putString("valor", spVolumen.getSelectedItem().toString());
                editor.commit();
                dialogoConfig.cancel();
            }
        });

        Button btnCancelar = dialogoConfig.findViewById(R.id.btnCancelara);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialogoConfig.cancel();
            }
        });


        Spinner spVolumen = dialogoConfig.findViewById(R.id.spVendedores);
        SharedPreferences preferencias = getSharedPreferences("volumen", Context.MODE_PRIVATE);
        // With the default "70", 70/10 gives 7, and setSelection(7 - 1) picks index 6. A stored
        // value that is not an integer makes parseInt throw here.
        String volumenTemp = preferencias.getString("valor", "70");
        int volumen=Integer.parseInt(volumenTemp);
        volumen=volumen/10;
        ArrayAdapter<String> adaptador;
        adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.minutes));
        spVolumen.setAdapter(adaptador);

        spVolumen.setSelection(volumen-1);
        dialogoConfig.setCancelable(false);
        dialogoConfig.show();
        dialogoConfig.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,	R.drawable.config);

    }

    public void About(){
        String text;
        text =  "Sound Decibel Meter\n";
        text += "Developed by Sample Soft\n";
        TextView txtAbout = findViewById(R.id.txtAbout);
        txtAbout.setText(text);
    }
	
	
	private void updateUI(Intent intent) {
		
		
		// The reading travels as a string. A missing or non-integer "velocidad" makes parseInt
		// throw inside onReceive.
		String pasarVelocidad	= intent.getStringExtra("velocidad");

        txtVelocidad = findViewById(R.id.txtVelocidad);


        // Bands: below 20 white, 20 to 70 green, 71 to 100 yellow, above 100 red. For example, 85
        // shows in yellow.
        if(Integer.parseInt(pasarVelocidad)<20) {
            txtVelocidad.setTextColor(Color.WHITE);
        }else {
            if(Integer.parseInt(pasarVelocidad)<=70) {
                txtVelocidad.setTextColor(Color.GREEN);
            }else{
                if(Integer.parseInt(pasarVelocidad)<=100) {
                    txtVelocidad.setTextColor(Color.YELLOW);
                }else{
                    txtVelocidad.setTextColor(Color.RED);
                }
            }
        }
        txtVelocidad.setText(pasarVelocidad);

        long tiempoActual = SystemClock.elapsedRealtime();
        // The current value is already on screen, so returning here only skips the max and min.
        // Example: after a reset at 5000 ms, a reading at 7000 ms is not counted, but one at 8000
        // ms is.
        if (tiempoActual - mLastClickTime < 3000) {
            return;
        }

        // The first counted reading seeds both extremes, so the comparisons below start from a
        // real value rather than 0.
        if (primerVez) {
            currentMax = Integer.parseInt(pasarVelocidad);
            currentMin = Integer.parseInt(pasarVelocidad);
            primerVez = false;
        }

        if (Integer.parseInt(pasarVelocidad) > currentMax) {
            currentMax = Integer.parseInt(pasarVelocidad);
        }

        if (Integer.parseInt(pasarVelocidad) < currentMin) {
            currentMin = Integer.parseInt(pasarVelocidad);
        }

        txtMaxMin.setText("Max Value: " + currentMax + "     " + "Min Value: " + currentMin);
		
	}

	/**
	 * Starts the service when the button is checked and the service is not running; otherwise
	 * stops it. The receiver is registered on the start path, or in onCreate while the service runs.
	 */
	public void ejecutar() {
		boton = findViewById(R.id.togglebutton);

		// A ToggleButton flips its checked state before the click handler runs, so isChecked is
		// the state the user just asked for.
		if (boton.isChecked() && !isMyServiceRunning()) {


                Main.contexto = this;
				Intent serviceIntent = new Intent();
				serviceIntent.setClassName("co.com.cyveRia", "co.com.cyveRia.MyService");
				// BIND_AUTO_CREATE creates the service if needed. startService keeps it alive
				// after this activity unbinds, such as in onDestroy.
				bindService(serviceIntent, mServerConn, Context.BIND_AUTO_CREATE);
				startService(serviceIntent);

	            // Registered only on the start path. This is the registration that the stop path
	            // and onDestroy undo.
	            registerReceiver(broadcastReceiver, new IntentFilter("co.com.cyveRia.updateui"));
				elServicioSeEstaEjecutando = isMyServiceRunning();
				
				if(elServicioSeEstaEjecutando){
					boton.setText("Stop Decibel Sound Meter");
					boton.setChecked(true);
					boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
					// A new session clears the extremes and restarts the warm-up window.
					primerVez = true;
					mLastClickTime = SystemClock.elapsedRealtime();
				}else{
					boton.setText("Start Decibel Sound Meter");
					boton.setChecked(false);
					boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.start, 0, 0, 0);

                    txtVelocidad.setText("0");
                    txtVelocidad.setTextColor(Color.WHITE);
                    txtMaxMin.setText("Max Value: " + "----" + "     " + "Min Value: " + "----");
                    primerVez = true;
                    mLastClickTime = SystemClock.elapsedRealtime();
                    txtVelocidad2.setText("Decibel");
				}

		}else{
			Intent serviceIntent = new Intent();
			serviceIntent.setClassName("co.com.cyveRia", "co.com.cyveRia.MyService");

            // Exceptions are swallowed, so a missing receiver or binding still lets the button
            // state be refreshed below. The service is stopped first, so no such throw skips it.
			stopService(serviceIntent);
            try{
			    unregisterReceiver(broadcastReceiver);
			    unbindService(mServerConn);
            }catch(Exception e){}

			
			// The button is refreshed from the service's reported state, not from the checked
			// state the click produced.
			elServicioSeEstaEjecutando = isMyServiceRunning();
			
			if(elServicioSeEstaEjecutando){
				boton.setText("Stop Decibel Sound Meter");
				boton.setChecked(true);
				boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
			}else{
				boton.setText("Start Decibel Sound Meter");
				boton.setChecked(false);
				boton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.start, 0, 0, 0);

                txtVelocidad.setText("0");
                txtVelocidad.setTextColor(Color.WHITE);
                txtMaxMin.setText("Max Value: " + "----" + "     " + "Min Value: " + "----");
                primerVez = true;
                mLastClickTime = SystemClock.elapsedRealtime();
                txtVelocidad2.setText("Decibel");
			}
			

		}

	}
	
	
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a Handler runs on the main thread, so updateUI can
            // change views directly.
            updateUI(intent);
        }
    };

    /**
     * Returns false when no LocationManager is available, so CheckGPS then shows its prompt.
     */
    public boolean isProviderEnabled(String proveedor) {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(proveedor);
        }
        return false;
    }

    /**
     * ejecutar runs only when the "gps" provider is on. Otherwise the dialog can open the location
     * settings, and nothing starts after the user comes back.
     */
    public void CheckGPS() {
        if (isProviderEnabled("gps")) {
            ejecutar();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("To measure the speed necessary turn on the GPS. \n" +
                    "Please turn on GPS")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            startActivity(i);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes Back, so the activity stays open unless Yes leads to salir.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    salir();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.setMessage("Close Application?");
            alert.show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

	}

	/**
	 * Stops and unbinds only when the service is reported running, then finishes this activity.
	 */
	public void salir(){
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName("co.com.cyveRia", "co.com.cyveRia.MyService");
		
		elServicioSeEstaEjecutando = isMyServiceRunning();
		
		if(elServicioSeEstaEjecutando){
			stopService(serviceIntent);
			unbindService(mServerConn);
		}
		finish();
		// Ends the whole process, not just this activity, after finish has been requested.
		System.exit(0);
	}
    
}
