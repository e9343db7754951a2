package com.lanvizo.firecontrol.ballistics;

/** Immutable 3-vector in world axes (y up). */
public record V3(double x, double y, double z) {
    public static final V3 ZERO = new V3(0, 0, 0);
    public static final V3 UP = new V3(0, 1, 0);

    /** Unit vector for an azimuth (from +x towards +z) and an elevation above the horizon, in radians. */
    public static V3 fromAngles(double azimuth, double elevation) {
        // cos(elevation) scales the horizontal part so the result stays unit length. Azimuth 0
        // gives +x, azimuth π/2 gives +z, and elevation π/2 gives UP.
        double c = Math.cos(elevation);
        return new V3(c * Math.cos(azimuth), Math.sin(elevation), c * Math.sin(azimuth));
    }

    public V3 add(V3 o) {
        return new V3(x + o.x, y + o.y, z + o.z);
    }

    public V3 sub(V3 o) {
        return new V3(x - o.x, y - o.y, z - o.z);
    }

    public V3 scale(double s) {
        return new V3(x * s, y * s, z * s);
    }

    public double dot(V3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public V3 cross(V3 o) {
        return new V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    /**
     * Length in the x-z plane only, with y ignored, so (3, 7, 4) gives 5.
     */
    public double horizontalLength() {
        return Math.sqrt(x * x + z * z);
    }

    /** Unit vector; a (near) zero vector stays zero. */
    public V3 normalize() {
        double l = length();
        return l < 1e-12 ? ZERO : scale(1.0 / l);
    }
}
