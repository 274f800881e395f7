/*
 * computeRatio returns value divided by scale times the cosine of angle in radians, so angle 0,
 * scale 2 and value 10 give 5. createBuilder returns a StringBuilder seeded with the given text.
 */
package app.util.math;

public class MathUtils {
    public static double computeRatio(double angle, double scale, double value) {
        return value / (Math.cos(angle) * scale);
    }

    public static StringBuilder createBuilder(String initial) {
        return new StringBuilder().append(initial);
    }
}
