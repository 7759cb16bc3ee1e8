/*
 * Checks network reachability on a background thread by sending a GET to a fixed public address
 * and passing the outcome to the Sincronizador. run calls senalStatus, which resets the result
 * fields, opens the connection, reads the body on a 200 reply and otherwise builds a Spanish
 * message. The request code given to the constructor is handed back unchanged in RespSync, so one
 * Sincronizador can tell apart replies from several Sync threads.
 */
package co.com.cyveRia;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Sync extends Thread {
    boolean ok; String mensaje;
    private static final String TAG = "Conexion.Sync";
    public  String usuario, imei, clave, consecutivo, version;
    public int timeout = 2 * 60 * 1000; //120 segundos
    public int timeoutOne = 1 * 60 * 1000; // 1 minuto
    public String cadenaEnviar = "";
    public boolean activo = true;
    String respuestaServer = "";
    Sincronizador sincronizador;
    int codeRequest;

    /**
     * The callback and request code are kept for the single RespSync call made when senalStatus
     * finishes.
     */
    public Sync (Sincronizador sincronizador, int codeRequest) {
        this.sincronizador = sincronizador;
        this.codeRequest = codeRequest;
    }

    /**
     * Runs on this new thread, so RespSync is also called on it and not on the thread that started
     * the Sync.
     */
    @Override
    public void run() {
        // validar si esta conectado
        senalStatus();
    }

    /**
     * Codes without a case of their own fall to the default, so 403 gives "Conexion no Disponible.
     * Http Error Code: 403.", while 502 gives the bad-gateway text.
     */
    public String MensajeHttpError(int sCode, String pageName) {
        //Obtiene el mensaje a mostrar
        String sMensaje = null;
        switch (sCode) {
            // Maps HTTP status codes to Spanish messages.
            case HttpURLConnection.HTTP_NOT_FOUND:
                sMensaje = "Pagina No Encontrada" + ": " + pageName + ".";
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                sMensaje = "Conexion no Disponible: Error Interno.";
                break;
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                sMensaje = "Conexion no Disponible: No Implementado.";
                break;
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                sMensaje = "Conexion no Disponible: Mala Conexion.";
                break;

            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                sMensaje = "Conexion no Disponible: Tiempo de Conexion Excedido.";
                break;

            case HttpURLConnection.HTTP_VERSION:
                sMensaje = "Conexion no Disponible: Version No Soportada.";
                break;

            default:
                sMensaje = "Conexion no Disponible. Http Error Code: " + sCode + ".";
                break;
        }

        return sMensaje;
    }

    public void senalStatus() {
        HttpURLConnection con = null;
        String msgIn = "";
        int respCode = 0;
        // Clearing the body and flag first means a reused Sync never reports an earlier success.
        respuestaServer = "";
        ok = false;
        String direccionTest = "http://www.google.com";

        try {
            Log.i("senalStatus", "URL senalStatus: " + direccionTest);
            URL url = new URL(direccionTest);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // These three headers ask any cache or proxy on the way not to answer from a stored
            // copy, so a reply shows a live path to the server.
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("Pragma", "no-cache");
            con.setRequestProperty("Expires", "-1");
            con.setDoInput(true);
            // Connect and read each get up to one minute.
            con.setConnectTimeout(timeoutOne);
            con.setReadTimeout(timeoutOne);
            String inputLine;
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));

            // HttpURLConnection returns -1 when the reply is not valid HTTP, which the second
            // branch reports as unverified connectivity.
            respCode = con.getResponseCode();

            if (respCode == HttpURLConnection.HTTP_OK) {
                // Lines are joined without separators, so the body loses its line breaks.
                while ((inputLine = in.readLine()) != null) {
                    respuestaServer += inputLine;
                }
                ok = true;
            } else if (respCode == -1) {
                mensaje = "No se pudo verificar conectividad";
            } else {
                mensaje = MensajeHttpError(respCode, "TestConectividad.asp");
            }
        } catch (Exception e) {
            msgIn = e.getMessage();
            Log.e(TAG, "logIn -> " + msgIn, e);
            if (msgIn != null) {
                if (msgIn.startsWith("http://")) {
                    msgIn = "Pagina no Encontrada: TestConectividad.asp";
                }
            }
            mensaje = "No se pudo verificar conectividad";
            if (msgIn != null) {
                mensaje += "\n\n" + "Motivo: " + msgIn;
            }
        } finally {
            // Disconnecting here runs on success and on failure alike.
            if (con != null) {
                con.disconnect();
            }
        }

        // resp is true only when a 200 reply was read in full. After a 200, mensaje keeps whatever
        // it held before, which is null on first use.
        sincronizador.RespSync(ok, respuestaServer, mensaje, codeRequest);
    }
}
