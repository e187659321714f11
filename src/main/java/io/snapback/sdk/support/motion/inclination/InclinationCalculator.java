/*
 * Turns one accelerometer reading into three angles in degrees and classifies it against a table
 * of reference inclinations. getInclination derives ALPHA, BETA and GAMMA with atan2Degrees and
 * normalizeDegrees. It then walks the table in its iteration order, building a window of reference
 * ± tolerance for each angle with wrapDegrees. The first type whose every reference angle falls
 * inside its window wins. The angle map is returned either way, paired with null when no type
 * matched.
 */
package io.snapback.sdk.support.motion.inclination;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

class InclinationCalculator {

    private static double atan2Degrees(float y, float x) {
        return Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Shifts atan2's negative half up by one turn, e.g. -90 becomes 270, so computed angles
     * compare on the same 0–360 scale as the reference table.
     */
    private static double normalizeDegrees(double degrees) {
        if (degrees < 0.0) {
            return degrees + 360.0;
        }
        return degrees;
    }

    /**
     * Corrects by at most one turn in each direction, so inputs are expected within one turn of
     * the 0–360 range; e.g. 0 - 15 gives 345 and 350 + 15 gives 5.
     */
    private static double wrapDegrees(double degrees) {
        double wrappedDegrees = degrees;
        if (wrappedDegrees < 0.0) {
            wrappedDegrees += 360.0;
        }
        if (wrappedDegrees >= 360.0) {
            wrappedDegrees -= 360.0;
        }
        return wrappedDegrees;
    }

    protected Pair<InclinationEvent.InclinationType, Map<InclinationEvent.AngleType, Double>> getInclination(float xAccel, float yAccel, float zAccel, Map<InclinationEvent.InclinationType, Pair<Map<InclinationEvent.AngleType, Double>, Pair<Double, Double>>> inclinations) {

        // Returns null, not a pair, when there is nothing to match against.
        if (inclinations == null || inclinations.isEmpty()) {
            return null;
        }

        double calculatedAlpha = normalizeDegrees( atan2Degrees(yAccel, zAccel) ); // Rotation around X-axis
        double calculatedBeta = normalizeDegrees( atan2Degrees(-xAccel, zAccel) ); // Rotation around Y-axis
        double calculatedGamma = normalizeDegrees( atan2Degrees(yAccel, xAccel) ); // Rotation around Z-axis

        Map<InclinationEvent.AngleType, Double> calculatedAngles = new HashMap<>();
        calculatedAngles.put(InclinationEvent.AngleType.ALPHA, Double.valueOf(calculatedAlpha));
        calculatedAngles.put(InclinationEvent.AngleType.BETA, Double.valueOf(calculatedBeta));
        calculatedAngles.put(InclinationEvent.AngleType.GAMMA, Double.valueOf(calculatedGamma));

        // Iteration order decides priority when windows overlap: the first type that fully matches
        // is returned and later ones are not checked.
        for (InclinationEvent.InclinationType type : inclinations.keySet()) {

            Pair<Map<InclinationEvent.AngleType, Double>, Pair<Double, Double>> inclination = inclinations.get(type);
            if (inclination == null) {
                continue;
            }
            Map<InclinationEvent.AngleType, Double> angles = inclination.first;
            if (angles == null || angles.isEmpty()) {
                continue;
            }
            // Only the tolerance (first) is used here; the second value is carried along for the
            // caller.
            Pair<Double, Double> degreeTolerances = inclination.second;
            if (degreeTolerances == null) {
                continue;
            }
            Double degreeTolerance = degreeTolerances.first;
            if (degreeTolerance == null) {
                continue;
            }

            int matchCount = 0;
            int angleCount = 0;

            for (InclinationEvent.AngleType angleType : angles.keySet()) {

                Double referenceAngle = angles.get(angleType);
                if(referenceAngle == null) {
                    continue;
                }

                double minAngle = wrapDegrees(referenceAngle.doubleValue() - degreeTolerance.doubleValue());
                double maxAngle = wrapDegrees(referenceAngle.doubleValue() + degreeTolerance.doubleValue());

                // A window crossing 0 wraps so that minAngle exceeds maxAngle; e.g. reference 0
                // with tolerance 15 gives 345..15, and then 350 or 10 match through the OR test
                // while 180 does not. Bounds are strict on both sides.
                boolean boundaryCross = minAngle > maxAngle;
                Double calculatedAngle = calculatedAngles.get(angleType);
                if (boundaryCross) {
                    if (minAngle < calculatedAngle.doubleValue() || calculatedAngle.doubleValue() < maxAngle) {
                        matchCount++;
                    }
                } else if (minAngle < calculatedAngle.doubleValue() && calculatedAngle.doubleValue() < maxAngle) {
                    matchCount++;
                }

                angleCount++;
            }

            // Requires at least one non-null reference angle, so a type whose angles are all null
            // never matches.
            if (angleCount != 0 && matchCount != 0 && angleCount == matchCount) {
                // All reference angles of current type have matched
                return new Pair<>(type, calculatedAngles);
            }
        }

        return new Pair<>(null, calculatedAngles);
    }
}
