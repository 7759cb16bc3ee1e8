/*
 * Returns the haversine great-circle distance in kilometres between two points given in degrees,
 * using a mean Earth radius of 6371 km.
 */
package co.com.cyveRia;

public class DistanceAlgorithm {



    public static final double AVERAGE_RADIUS_OF_EARTH = 6371;
    public static double calculateDistance(double userLat, double userLng,
                                           double venueLat, double venueLng) {

        double latDistance = Math.toRadians(userLat - venueLat);
        double lngDistance = Math.toRadians(userLng - venueLng);

        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(userLat)) * Math.cos(Math.toRadians(venueLat))
                * Math.sin(lngDistance / 2) * Math.sin(lngDistance / 2);

        // The central angle in radians; multiplied by the radius it gives the arc length.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return (AVERAGE_RADIUS_OF_EARTH * c);
    }

}
