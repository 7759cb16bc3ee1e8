/*
 * Keeps a static Context that MainActivity sets before starting MyService.
 */
package co.com.cyveRia;

import android.content.Context;

public final class Main {
    static Context contexto;
}
