package com.drarirel.autoprofile.models;

/**
 * A saved place: its centre, a radius in meters and the name it is stored under in
 * "locationsPref". Packed with '#' between the fields, since the packed text also stands inside
 * a '$'-delimited Rule.
 */
public class GeoFence {

    private static final String DELIMITER = "#";

    private double latitude;
    private double longitude;
    private double radius;
    private String name = "";

    public GeoFence() {
    }

    public GeoFence(double latitude, double longitude, double radius, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    public String getName() {
        return name;
    }

    /**
     * Writes latitude, longitude, radius and name, in that order; the name comes last so that
     * unPack keeps whatever it holds.
     */
    public String pack() {
        // Doubles print in Java's own form, so 32.0853, 34.7818, 150 and "Home" pack as
        // "32.0853#34.7818#150.0#Home".
        return latitude + DELIMITER + longitude + DELIMITER + radius + DELIMITER + name;
    }

    public void unPack(String packedGeoFence) {
        // The limit of 4 keeps any '#' inside the name in the last field. Text with fewer than
        // three '#' makes fields[3] throw, and a non-number field makes parseDouble throw.
        String[] fields = packedGeoFence.split(DELIMITER, 4);
        latitude = Double.parseDouble(fields[0]);
        longitude = Double.parseDouble(fields[1]);
        radius = Double.parseDouble(fields[2]);
        name = fields[3];
    }
}
