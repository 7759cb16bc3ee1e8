/*
 * Mutable holder for one latitude, longitude and time sample.
 */
package co.com.cyveRia;

public class Coordenada {
    public double latitud;
    public double longitud;
    public long tiempo;
}
