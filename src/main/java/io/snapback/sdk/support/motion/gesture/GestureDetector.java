package io.snapback.sdk.support.motion.gesture;

import android.util.Log;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>
 * Main class to detect a gesture pre recorded.
 * </p>
 *
 */
@SuppressWarnings("rawtypes")
public class GestureDetector {

	/**
	 * Dynamic time warping between two signals. Construction normalizes both signals in place.
	 * Doing it again leaves values unchanged, since each axis then has a largest absolute value of
	 * 1.
	 */
	private final class DtwMatcher {

		private GestureSignal firstSignal;
		private GestureSignal secondSignal;
		private int lastFirstIndex;
		private int firstSize;
		private int lastSecondIndex;
		private int secondSize;
		private double[][] costMatrix;

		public DtwMatcher(GestureSignal firstSignal, GestureSignal secondSignal) {
			this.firstSignal = firstSignal;
			this.secondSignal = secondSignal;
			this.firstSize = firstSignal.intSize();
			this.secondSize = secondSignal.intSize();
			this.lastFirstIndex = firstSize - 1;
			this.lastSecondIndex = secondSize - 1;
			// normalize values in [-1, 1]
			this.firstSignal.normalizeSignal();
			this.secondSignal.normalizeSignal();
		}

		/**
		 * Each cell holds the cheapest total distance that aligns the first i+1 points of one
		 * signal with the first j+1 points of the other, and the corner cell is the result. An
		 * empty signal gives positive infinity. This must run before warpingPathLength, which
		 * reads costMatrix.
		 */
		public final double dtwCost() {

			costMatrix = new double[firstSize][secondSize];

			if (firstSize == 0 || secondSize == 0)
				return Double.POSITIVE_INFINITY;

			// set the element in position (0, 0) with distance
			costMatrix[0][0] = euclideanDistance(firstSignal.get3DPointAtIndex(0), secondSignal.get3DPointAtIndex(0));

			// set the element in (0, jPos) with its cell's distance plus the
			// previous cell in the row
			for (int jPos = 1; jPos <= lastSecondIndex; jPos++)
				costMatrix[0][jPos] = costMatrix[0][jPos - 1]
						+ euclideanDistance(firstSignal.get3DPointAtIndex(0), secondSignal.get3DPointAtIndex(jPos));

			// set the element in (iPos, 0) with its cell's distance plus the
			// previous cell in the column
			for (int iPos = 1; iPos <= lastFirstIndex; iPos++)
				costMatrix[iPos][0] = costMatrix[iPos - 1][0]
						+ euclideanDistance(firstSignal.get3DPointAtIndex(iPos), secondSignal.get3DPointAtIndex(0));

			// for all the other elements: set with distance + lowest
			// neighbor cell
			for (int iPos = 1; iPos <= lastFirstIndex; iPos++) {
				for (int jPos = 1; jPos <= lastSecondIndex; jPos++) {
					// the lowest element in the neighbor
					double lowestCost = Math.min(costMatrix[iPos - 1][jPos],
							Math.min(costMatrix[iPos - 1][jPos - 1], costMatrix[iPos][jPos - 1]));
					costMatrix[iPos][jPos] = lowestCost
							+ euclideanDistance(firstSignal.get3DPointAtIndex(iPos), secondSignal.get3DPointAtIndex(jPos));
				}
			}

			// bottom right corner element
			return costMatrix[lastFirstIndex][lastSecondIndex];
		}

		/**
		 * Walks back from the corner to (0,0), always moving to the cheapest neighbour, and counts
		 * the moves. Two 3-point signals matched along the diagonal give 2, because the starting
		 * cell is not counted.
		 */
		public final int warpingPathLength() {
			// An empty signal has no path, as dtwCost gives it no cost cells.
			if (firstSize == 0 || secondSize == 0)
				return 0;
			int pathLength = 0;
			int iPos = lastFirstIndex;
			int jPos = lastSecondIndex;
			// because indexes are from 0 (and not from 1)
			while (iPos > 0 || jPos > 0) {
				double cost3 = iPos > 0 && jPos > 0 ? costMatrix[iPos - 1][jPos - 1] : Double.POSITIVE_INFINITY;
				// iPos movement
				double cost1 = iPos > 0 ? costMatrix[iPos - 1][jPos] : Double.POSITIVE_INFINITY;
				// jPos movement
				double cost2 = jPos > 0 ? costMatrix[iPos][jPos - 1] : Double.POSITIVE_INFINITY;
				// check diagonal minimum neighbor first
				if (cost3 <= cost1 && cost3 <= cost2) {
					iPos--;
					jPos--;
				} else if (cost1 < cost3 && cost1 < cost2)
					iPos--;
				else if (cost2 < cost3 && cost2 < cost1)
					jPos--;
				else { // in case costs are equal step back along the larger index
					// When no neighbour is strictly cheapest and the diagonal lost, the larger
					// index is reduced, or jPos when they are equal, so the path moves back toward
					// the diagonal.
					if (iPos <= jPos)
						jPos--;
					else
						iPos--;
				}
				pathLength++;
			}
			return pathLength;
		}

		/**
		 * Euclidean distance between two points in 3d space.
		 * 
		 * @param firstPoint
		 * @param secondPoint
		 * @return
		 */
		private static double euclideanDistance(double[] firstPoint, double[] secondPoint) {
			double powerSum = 0.0;
			powerSum += Math.pow(firstPoint[0] - secondPoint[0], 2);
			powerSum += Math.pow(firstPoint[1] - secondPoint[1], 2);
			powerSum += Math.pow(firstPoint[2] - secondPoint[2], 2);
			return Math.sqrt(powerSum);
		}

	}

	/**
	 * This enum define the tolerance level to apply to the comparison between
	 * selected gesture and base gesture.
	 *
	 */
	public static enum GestureTolerance {
		/**
		 * A higher tolerance maps to a lower similarity threshold, so more gestures count as
		 * matches.
		 */
		LOWEST, LOW, NORMAL, HIGH
	}

	/**
	 * Similarity must be strictly greater than the chosen threshold for a match.
	 */
	public static final double LOWEST_TOLERANCE_SIMILARITY_THRESHOLD = 0.90;
	public static final double LOW_TOLERANCE_SIMILARITY_THRESHOLD = 0.80;
	public static final double NORMAL_TOLERANCE_SIMILARITY_THRESHOLD = 0.70;
	public static final double HIGH_TOLERANCE_SIMILARITY_THRESHOLD = 0.60;

	public static final GestureTolerance DEFAULT_GESTURE_TOLERANCE = GestureTolerance.NORMAL;

	/**
	 * Stores all the gestures you want to detect.
	 */
	private Set<GestureSignal> baseGestures;
	/**
	 * Global tolerance level (precision)
	 */
	private double similarityThreshold;
	/**
	 * Listeners registered for gestureEvent
	 */
	private Set<GestureEventListener> listeners;

	public GestureDetector() {
		this(DEFAULT_GESTURE_TOLERANCE);
	}

	/**
	 * @param withDefaultTolerance
	 */
	public GestureDetector(GestureTolerance withDefaultTolerance) {
		// Membership goes by GestureSignal equality, which compares names. A base gesture whose
		// name is already present is not added, and the earlier one stays.
		baseGestures = new HashSet<>();
		this.setGestureTolerance(withDefaultTolerance);
		// Copy-on-write lets a listener register or unregister from inside onGesture without
		// disturbing the notifying loop. Registering the same listener twice keeps one entry.
		this.listeners = new CopyOnWriteArraySet<GestureEventListener>();
	}

	/**
	 * Set the global gesture detector tolerance, this setting will be applied
	 * to all the base gesture if there are more than one.
	 * 
	 * @param tolerance
	 */
	public void setGestureTolerance(GestureTolerance tolerance) {
		// A null tolerance makes the switch throw NullPointerException.
		switch (tolerance) {
		case HIGH:
			this.similarityThreshold = HIGH_TOLERANCE_SIMILARITY_THRESHOLD;
			break;
		case LOW:
			this.similarityThreshold = LOW_TOLERANCE_SIMILARITY_THRESHOLD;
			break;
		case LOWEST:
			this.similarityThreshold = LOWEST_TOLERANCE_SIMILARITY_THRESHOLD;
			break;
		case NORMAL:
			this.similarityThreshold = NORMAL_TOLERANCE_SIMILARITY_THRESHOLD;
			break;
		default:
			break;
		}
	}

	/**
	 * Setter for the gesture we want to detect.
	 * 
	 * @param baseGesture
	 */
	public void setBaseGesture(GestureSignal baseGesture) {
		this.setBaseGestures(baseGesture);
	}

	/**
	 * Setter for the gestures we want to detect.
	 * 
	 * @param baseGestures
	 */
	public void setBaseGestures(GestureSignal... baseGestures) {
		if (baseGestures != null) {
			for (GestureSignal gesture : baseGestures)
				if (gesture != null)
					this.baseGestures.add(gesture);
		}
	}

	/**
	 * Setter for the gesture we want to detect.
	 * 
	 * @param baseGestureSerializable
	 */
	public void setBaseGestureSerialized(GestureSignalSerializable baseGestureSerializable) {
		this.setBaseGesturesSerialized(baseGestureSerializable);
	}

	/**
	 * Setter for the gestures we want to detect.
	 * 
	 * @param baseGesturesSerializable
	 */
	public void setBaseGesturesSerialized(GestureSignalSerializable... baseGesturesSerializable) {
		if (baseGesturesSerializable != null) {
			for (GestureSignalSerializable gestureSerializable : baseGesturesSerializable)
				if (gestureSerializable != null)
					this.baseGestures.add(new GestureSignal(gestureSerializable));
		}
	}

	/**
	 * Takes the GestureSignal to check and invokes the awaiting callback passing
	 * the calculation of the difference between this and baseGesture.
	 * 
	 * @param gestureToCheck
	 *            used to compare with base gesture stored
	 */
	public void compareBaseGestureWith(GestureSignal gestureToCheck) {

		// Each DtwMatcher normalizes both the base gesture and gestureToCheck in place.
		if (baseGestures == null || baseGestures.isEmpty() || gestureToCheck == null)
			return;

		// get the timestamp
		long timestamp = System.currentTimeMillis();

		// Gestures with exactly equal similarity share one key.
		Multimap<Double, GestureSignal> similaritiesMap = HashMultimap.create();
		for (GestureSignal baseGesture : this.baseGestures) {
			DtwMatcher dtwMatcher = new DtwMatcher(baseGesture, gestureToCheck);
			double dtwCost = dtwMatcher.dtwCost();
			// Similarity is 1 - cost / (2 * path length). A cost of 3.0 over 10 steps gives 0.85,
			// which is a match at NORMAL (0.70).
			double pathLength = dtwMatcher.warpingPathLength();
			// linear similarity mapping
			double similarity = 1 - (dtwCost / (pathLength * 2));
			// store values
			similaritiesMap.put(similarity, baseGesture);
		}

		if (similaritiesMap.isEmpty())
			return;

		// get the one more similar
		double maxSimilarity = Collections.max(similaritiesMap.keySet());
		Collection<GestureSignal> similarGestures = similaritiesMap.get(maxSimilarity);
		if (similarGestures.size() > 1)
			Log.w(GestureDetector.class.getSimpleName(),
					"More than on base gestures match the provided gesture with the same similarity: return the first encountered");

		// HashMultimap keeps values in a hash set, so on a tie the chosen gesture follows hash
		// order, not insertion order.
		GestureSignal similarGesture = similarGestures.iterator().next();

		// Every listener gets exactly one event per comparison. A mismatch still names the closest
		// base gesture and carries its similarity.
		if (maxSimilarity > similarityThreshold) {
			// gesture event has been detected
			for (GestureEventListener listener : this.listeners) {
				listener.onGesture(new GestureEvent(GestureEvent.GestureEventType.GESTURE_MATCH, similarGesture.getName(),
						gestureToCheck.getDurationMillis(), maxSimilarity, timestamp));
			}
		} else {
			// gesture fail event has been detected
			for (GestureEventListener listener : this.listeners) {
				listener.onGesture(new GestureEvent(GestureEvent.GestureEventType.GESTURE_MISMATCH, similarGesture.getName(),
						gestureToCheck.getDurationMillis(), maxSimilarity, timestamp));
			}
		}

	}

	public void registerListener(GestureEventListener listener) {
		this.listeners.add(listener);
	}

	public void unregisterListener(GestureEventListener listener) {
		this.listeners.remove(listener);
	}

}
