/*
 * Declares how a steady-position adapter is configured: one degree tolerance, separate xy-plane
 * and z-plane tolerances, or a custom position per angle type.
 */
package io.snapback.sdk.gesture.common;

import io.snapback.sdk.support.motion.inclination.InclinationEvent;

import java.util.Map;

public interface SteadyPositionAdapterCallback {

    public void setSteadyPositionTypeDegreeTolerance(double degreeTolerance);

    void setSteadyPositionTypeDegreeTolerance(double xyPlaneDegreeTolerance, double zPlaneDegreeTolerance);

    void setCustomSteadyPosition(Map<InclinationEvent.AngleType, Double> coords);
}
