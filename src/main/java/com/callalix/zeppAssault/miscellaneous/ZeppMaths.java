/*
 * Stateless float helpers for 3D vector distance and comparison, speed unit conversion, and
 * wrapping angles into a single turn.
 */
package com.callalix.zeppAssault.miscellaneous;

import com.badlogic.gdx.math.Vector3;

public class ZeppMaths {

    public static final float PI = (float) Math.PI;
    public static final float TAU = (float) Math.PI*2;

    public ZeppMaths() {
    }

    public static float getAbsoluteZDistance(Vector3 a, Vector3 b) {
        return Math.abs(b.z - a.z);
    }

    public static float getDistance(Vector3 a, Vector3 b) {
        return (float) Math.sqrt((a.x - b.x)*(a.x - b.x) + (a.y - b.y)*(a.y - b.y) + (a.z - b.z)*(a.z - b.z));
    }

    public static boolean isClose(Vector3 a, Vector3 b, float precision) {
        return getDistance(a, b) < Math.abs(precision);
    }

    /**
     * Zero counts as either sign, so (0,1,0) matches (-2,1,5).
     */
    public static boolean isSameSign(Vector3 a, Vector3 b) {
        return ((a.x >= 0 && b.x >= 0) || (a.x <= 0 && b.x <= 0)) &&
                ((a.y >= 0 && b.y >= 0) || (a.y <= 0 && b.y <= 0)) &&
                ((a.z >= 0 && b.z >= 0) || (a.z <= 0 && b.z <= 0));
    }

    public static float scalarProd(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /**
     * Unlike the vector version, precision is not made absolute, so a negative precision never
     * matches.
     */
    public static boolean isClose(float a, float b, float precision) {
        return Math.abs(a - b) < precision;
    }

    /**
     * 1 m/s is 3.6 km/h, e.g. 10 m/s gives 36.
     */
    public static float getKPHfromMS(float ms) {
        return ms * 3.6f;
    }

    public static float getMSfromKPH(float kph) {
        return kph / 3.6f;
    }

    /**
     * Wraps into (-PI, PI]. Java's % keeps the dividend's sign, e.g. 4 becomes 4 - TAU ≈ -2.28,
     * while -7 gives -7 % TAU ≈ -0.72, which needs no further shift.
     */
    public static float normAngle(double angle) {
        double a = angle % TAU;
        if (a > PI) a -= TAU;
        else if (a <= -PI) a += TAU;
        return (float) a;

    }

    public static float normAngle(float angle) {
        float a = angle % TAU;
        if (a > PI) a -= TAU;
        else if (a <= -PI) a += TAU;
        return a;

    }

}
