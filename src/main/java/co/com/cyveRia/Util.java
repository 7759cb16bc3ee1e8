/*
 * Static helpers for playing the alarm sound, showing a one-button dialog, rounding decimal
 * strings, and keeping a SQLite file named Database.db in an "aceleration" folder on external
 * storage. The database helpers share that folder through DirApp and must run in order:
 * crearTablaCoordenadas creates the file and the Coordenadas table, insertarCoordenada then adds
 * rows to it, and BorrarInfoTemp empties the tables. Each database method opens its own
 * connection, closes it in a finally block, and turns any exception into a false result instead of
 * throwing.
 */
package co.com.cyveRia;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Util {

    /**
     * Each alarm gets its own player, freed once the sound has played.
     */
    static final MediaPlayer.OnCompletionListener LIBERAR_AL_TERMINAR = new MediaPlayer.OnCompletionListener() {
        // Releasing in the completion callback frees each player once its sound ends, so callers
        // need not keep a reference.
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

    /**
     * @Description : Metodo que se encarga de reproducir el sonido de alarma
     * @methodName : playSound4
     */
    public static void playSound4(Context act)
    {
        // Any exception, including one from a player that could not be created, is swallowed, so a
        // failed alarm stays silent.
        try {
            MediaPlayer mp = MediaPlayer.create(act, R.raw.alarm);
            mp.setOnCompletionListener(LIBERAR_AL_TERMINAR);
            mp.start();
        } catch(Exception e) {
        }
    }

    public static void MostrarAlertDialog(Context context, String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so back or an outside tap does not close it; only the Aceptar button
        // does.
        builder.setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setMessage(mensaje);
        alert.show();
    }
    
    /**
     * @Description : Redondea un número pasado como String y retorna un String
     * pos: numero a redondear num: numero de posicione decimales
     * @methodName : Redondear
     */
    public static String Redondear(String pos, int num) {
        int i;
        // A string with no point, or with at most num decimals, comes back unchanged, such as "12"
        // or "1.2" with num 1.
        if (pos.indexOf(".") == -1) {
            return pos;
        }

        if ((pos.length() - (pos.indexOf(".") + 1)) <= num) {
            return pos;
        }

        String aux = pos.startsWith("-") ? "-0." : "0.";

        for (i = 0; i < num; i++) {
            aux = aux.concat("0");
        }
        // Adds half a unit in the last kept place, away from zero, then truncates. For example,
        // "1.26" with num 1 adds 0.05 to give 1.31, which becomes "1.3"; "-1.26" becomes "-1.3".
        aux = aux.concat("5");
        // For the sound level, "266.666" with num 0 adds "0.5" to give 267.166, which the num 0
        // branch cuts to "267".
        String cuenta = String.valueOf(Double.parseDouble(pos) + Double.parseDouble(aux));
        // A sum that already prints with num or fewer decimals is returned as it is.
        if ((cuenta.length() - (cuenta.indexOf(".") + 1)) <= num) {
            return cuenta;
        }

        // With num 0 the point is dropped as well as the decimals.
        if (num == 0) {
            return cuenta.substring(0, cuenta.indexOf("."));
        } else {
            return cuenta.substring(0, ((cuenta.indexOf(".") + 1) + num));
        }
    }


    public static void guardarDatos(Vector<Double> datos)
    {
    }

    /**
     * Retorna la direccion para la DB.
     *
     * @return File
     */
    public static File DirApp()
    {
            // mkdirs also creates missing parent folders; the File is returned even if creation
            // did not succeed.
            File rutaSD = new File(Environment.getExternalStorageDirectory().getPath() + "/aceleration");
            if (!rutaSD.isDirectory()) rutaSD.mkdirs();
        return rutaSD;
    }

    /**
     * Create a folder in the SDcard
     * */
    public static void createFolder() {
        // Same path as DirApp, but mkdir creates only the last folder level.
        File folder = new File(Environment.getExternalStorageDirectory().getPath() +"/aceleration");
        if (!folder.exists()) {
            folder.mkdir();
        }
    }


    /**
     * Crear tabla coordenadas si no existe
     *
     * @return true si se creo o existe la BD
     */
    public static boolean crearTablaCoordenadas(){
        boolean ok = true;
        SQLiteDatabase myDatabase = null;
        try{
            // openOrCreateDatabase makes the file if needed, and IF NOT EXISTS makes repeat calls
            // harmless.
            myDatabase = SQLiteDatabase.openOrCreateDatabase(new File(DirApp(), "Database.db"), null);
            String sqlCreateTable = "\tCREATE TABLE IF NOT EXISTS Coordenadas " +
                    "(latitud float ,longitud float , tiempo BIGINT, fecha varchar(25) )";
            myDatabase.execSQL(sqlCreateTable);
        } catch (Exception e) {
            ok = false;
        } finally {
            if(myDatabase != null)
                myDatabase.close();
        }
        return ok;
    }

    /**
     * Insertar en BD las coordenadas que se obtienen para un evento
     *
     * @return true si se inserto, false sino se inserto
     */
    public static boolean insertarCoordenada(Coordenada coordenada) {


        Calendar c = Calendar.getInstance();
        // "SS" pads milliseconds to at least two digits, so 7 ms prints as "07" and 123 ms as
        // "123".
        SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SS");
        String fechaAux = formateador.format(c.getTime());
        boolean isOk = false;
        SQLiteDatabase myDatabase = null;
        try {
            // OPEN_READWRITE has no create flag, so a missing file throws and the method returns
            // false; crearTablaCoordenadas has to have run first.
            myDatabase = SQLiteDatabase.openDatabase(new File(DirApp(), "Database.db").getPath(),
                    null, SQLiteDatabase.OPEN_READWRITE);

            ContentValues contentValues = new ContentValues();

            contentValues.put("latitud", coordenada.latitud);
            contentValues.put("longitud", coordenada.longitud);
            contentValues.put("tiempo", coordenada.tiempo );
            contentValues.put("fecha", fechaAux );

            // insertOrThrow raises on failure, so isOk stays false unless the row went in.
            myDatabase.insertOrThrow("Coordenadas", null, contentValues);
            isOk = true;
        } catch(Exception e) {

        } finally {
            if(myDatabase != null)
                myDatabase.close();
        }
        return isOk;
    }


    /**
     * Deletes all rows from every table in sqlite_master except android_metadata, keeping the
     * schema. A missing file returns true without doing anything. Index rows in sqlite_master
     * repeat their table's name, so some DELETEs can run twice.
     */
    public static boolean BorrarInfoTemp() {
        boolean ok = true;
        SQLiteDatabase myDatabase = null;
        try
        {
            File dbFile = new File(Util.DirApp(), "Database.db");
            if(dbFile.exists())
            {
                myDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                Cursor c = null;
                Vector<String> tables = new Vector<String>();

                String sqlGetTables = "SELECT tbl_name FROM sqlite_master";
                c = myDatabase.rawQuery(sqlGetTables, null);
                // moveToFirst is false on an empty result, so an empty database deletes nothing.
                if(c.moveToFirst())
                {
                    do
                    {
                        String campo = c.getString(c.getColumnIndex("tbl_name"));

                        if (!campo.equals("android_metadata"))
                            tables.addElement(campo);
                    } while(c.moveToNext());
                }

                if(c != null)
                    c.close();

                for (String table : tables)
                {
                    String sqlUpdateTable = "DELETE FROM " + table;
                    myDatabase.execSQL(sqlUpdateTable);
                }
            }
        }
        catch(Exception e)
        {
            ok = false;
        }
        finally
        {
            if(myDatabase != null)
                myDatabase.close();
        }
        return ok;
    }

    /**
     * Fourteen digits, day-month-year-hour-minute-second in the default time zone, so two calls in
     * the same second return the same id.
     */
    public static String ObtenerFechaId(){
        Date ahora = new Date();
        String fechaFormat = "ddMMyyyyHHmmss";
        SimpleDateFormat formateador = new SimpleDateFormat(fechaFormat);
        return formateador.format(ahora);
    }
}
