/*
 * Stand-in for the Google Maps API of Play services: no build of it for the support library is
 * served, and a real map needs the Play services host. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private int fillColor;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    /** The radius in meters. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public int getFillColor() {
        return fillColor;
    }

    public double getRadius() {
        return radius;
    }
}
