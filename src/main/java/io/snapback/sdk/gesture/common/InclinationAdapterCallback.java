/*
 * Declares how an inclination adapter is configured: one degree tolerance, separate xy-plane and
 * z-plane tolerances, or a custom target per angle type.
 */
package io.snapback.sdk.gesture.common;

import io.snapback.sdk.support.motion.inclination.InclinationEvent;

import java.util.Map;

public interface InclinationAdapterCallback {

    public void setInclinationTypeDegreeTolerance(double degreeTolerance);

    void setInclinationTypeDegreeTolerance(double xyPlaneDegreeTolerance, double zPlaneDegreeTolerance);

    void setCustomInclination(Map<InclinationEvent.AngleType, Double> coords);
}
