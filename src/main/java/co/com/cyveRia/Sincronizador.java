/*
 * Callback through which Sync reports success, response body, message and request code.
 */
package co.com.cyveRia;

public interface Sincronizador {
      public abstract void RespSync( boolean resp, String strIn,  String msgIn, int codePet);
}
