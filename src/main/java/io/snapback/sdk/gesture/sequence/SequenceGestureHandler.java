package io.snapback.sdk.gesture.sequence;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import io.snapback.sdk.gesture.common.BaseGestureEvent;
import io.snapback.sdk.gesture.common.BaseGestureHandler;
import io.snapback.sdk.gesture.common.BaseGestureHandlerListener;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sequence gesture handler. This is the base class for all gesture handlers based on sequences of start and stop events notified by a sensor adapter.
 */
public abstract class SequenceGestureHandler<E extends BaseGestureEvent, L extends BaseGestureHandlerListener<E>> extends BaseGestureHandler<E, L> {

    // constants
    protected static final int DEFAULT_QUEUE_CAPACITY = 256;
    /**
     * The queue carries only these two codes, in the order the adapter offered them; pairing a
     * start with its stop is left to processSequence.
     */
    protected static final int SEQUENCE_START_EVENT = 0;
    protected static final int SEQUENCE_STOP_EVENT = 1;

    // the sensor adapter used by this handler to detects sequence started and sequence end events
    protected SequenceSensorAdapter sensorAdapter;

    // the event queue that stores sensor sequence events notified by the sensor adapter
    protected LinkedBlockingQueue<Integer> eventQueue;
    // the thread used to process the event queue
    protected EventProcessor eventProcessor;

    // boolean marker used to know whether the handler is started or not
    protected boolean started = false;

    /**
     * Instantiates a new sequence gesture handler.
     *
     * @param context the application context.
     */
    protected SequenceGestureHandler(Context context) {
        // Default capacity of 256 queued events, i.e. 128 start/stop pairs, before offers start
        // failing.
        this(context, DEFAULT_QUEUE_CAPACITY);
    }

    /**
     * Instantiates a new sequence gesture handler.
     *
     * @param context      the application context.
     * @param queueSize the size of the event queue storing sequence events.
     */
    protected SequenceGestureHandler(Context context, int queueSize) {
        // queueSize must be positive; LinkedBlockingQueue throws IllegalArgumentException
        // otherwise.
        super(context);
        // initialize event queue
        eventQueue = new LinkedBlockingQueue<Integer>(queueSize);
    }

    /**
     * Called by the sensor adapter when a new sequence is detected. This handler put the sequence event in the queue.
     */
    protected void sequenceStartDetected() {
        // enqueue event
        if (!eventQueue.offer(SEQUENCE_START_EVENT)) {
            // offer never blocks the sensor callback thread. When the queue is full the event is
            // dropped, so the consumer can see a start without its stop.
            Log.w("SnapbackSdk", "sensor adapter event discarded while enqueing");
        }
    }

    /**
     * Called by the sensor adapter when the same sequence is stopped. This handler put the sequence end event in the queue.
     */
    protected void sequenceStopDetected() {
        // enqueue event
        if (!eventQueue.offer(SEQUENCE_STOP_EVENT)) {
            // Same non-blocking drop as for start; a lost stop leaves an unmatched start in the
            // queue.
            Log.w("SnapbackSdk", "sensor adapter event discarded while enqueing");
        }
    }

    /**
     * Sets a list of sensor adapters; the first one whose sensor is available is used.
     *
     * @param sensorAdapters the sensor adapters.
     * @return the sensor adapter used, or null if none is available.
     */
    public SequenceSensorAdapter setSensorAdapters(SequenceSensorAdapter... sensorAdapters) {
        // cannot set sensor adapter while running
        if (isStarted()) {
            // The adapter cannot change while running, because start() has already started the
            // chosen one.
            throw new IllegalStateException("handler already started");
        }
        // for each sensor adapter
        sensorAdapter = null;
        // Earlier arguments win. The previous adapter is cleared first, so an empty or
        // all-unavailable list leaves null and a later start() throws.
        for (SequenceSensorAdapter adapter : sensorAdapters) {
            // if sensor is available
            if (adapter.sensorIsAvailable()) {
                // set it in the handler
                sensorAdapter = adapter;
                break;
            }
        }
        return sensorAdapter;
    }

    /**
     * Tags analytics events with the adapter's simple class name in custom dimension 3, or "-"
     * when no adapter is set.
     */
    @Override
    protected HitBuilders.EventBuilder getAnalyticsEventBuilder(String action) {
        HitBuilders.EventBuilder builder = super.getAnalyticsEventBuilder(action);
        // custom dimension 3 holds the sensor adapter name
        if (sensorAdapter != null) {
            builder.setCustomDimension(3, sensorAdapter.getClass().getSimpleName());
        } else {
            builder.setCustomDimension(3, "-");
        }
        return builder;
    }

    /**
     * Starts the handler. This starts the event processor thread and the sensor adapters.
     */
    @Override
    public void start() {
        // notify starting
        super.start();
        // cannot start an already started handler
        if (started) {
            // super.start() has already run when this throws, so the base class is notified even
            // on a second start.
            throw new IllegalStateException("handler already started");
        }
        // check sensor adapter
        if (sensorAdapter == null) {
            throw new IllegalStateException("sensor adapter non set");
        }
        // start event processor thread
        eventProcessor = new EventProcessor();
        // A new EventProcessor is created on every start(), and its thread starts before the
        // adapter so the queue is being drained when the first events arrive.
        eventProcessor.start();
        // start sensor adapter
        sensorAdapter.start();
        // marks the handler as started
        started = true;
        Log.d("SnapbackSdk", "handler started");
    }

    /**
     * Stops the handler. This stops the event processor thread and the sensor adapters.
     */
    @Override
    public void stop() {
        // notify stopping
        super.stop();
        // cannot stop an already stopped handler
        if (!started) {
            // As in start(), super.stop() has already run when this throws.
            throw new IllegalStateException("handler not started");
        }
        // stop sensor adapter
        sensorAdapter.stop();
        // stop event processor thread
        eventProcessor.stop();
        // Events still queued are discarded below, so a later start() does not replay them.
        eventProcessor = null;
        // empty event queue
        eventQueue.clear();
        // marks the handler as stopped
        started = false;
        Log.d("SnapbackSdk", "handler stopped");
    }

    /**
     * Returns whether this handler is running or not.
     * @return constant whether the handler is started or not.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Processes the sequence taken out of the event queue. This is called repeatedly by the event processor thread.
     */
    protected abstract void processSequence() throws InterruptedException;

    /**
     * Automatic sequence processor. This runs on a separate thread to take out sequences from the event queue and to process them.
     */
    private final class EventProcessor implements Runnable {

        /**
         * Null while not running; start() relies on this to refuse a second start.
         */
        private Thread thread;
        private volatile boolean running = false;

        public EventProcessor() {
            super();
        }

        /**
         * Starts the event processor.
         */
        public final void start() {
            // start only once
            if (thread != null) {
                throw new IllegalStateException("processor already running");
            }
            // create and start thread
            thread = new Thread(this, "SequenceProcessor");
            // Daemon thread, so it does not keep the process alive if stop() is never called.
            thread.setDaemon(true);
            // Set before the thread runs, so a stop() that comes at once is not undone by run().
            running = true;
            thread.start();
        }

        /**
         * Stops the event processor.
         */
        public final void stop() {
            // terminate the thread
            // when called from the processor thread itself, the thread is interrupted but not joined
            running = false;
            // The interrupt wakes processSequence if it is blocked on the queue, or at its next
            // wait when the stop comes from a listener on this thread. run() swallows the
            // InterruptedException and then sees running as false.
            thread.interrupt();
            // A thread cannot join itself.
            if (Thread.currentThread() != thread) {
                try {
                    // Waits for the loop to end, so no processSequence call overlaps the queue
                    // clear in stop(). An interrupt of the caller while it waits is swallowed.
                    thread.join();
                } catch (InterruptedException ignored) {
                }
            }
            thread = null;
        }

        /**
         * Queue reading loop. Notifies listeners of detected gestures.
         */
        @Override
        public final void run() {
            // active reading loop
            while (running) {
                // interruptions are ignored, illegal states are logged
                try {
                    // Only InterruptedException and IllegalStateException are caught; any other
                    // RuntimeException ends run() and the thread with it.
                    processSequence();
                } catch (InterruptedException cancel) {
                } catch (IllegalStateException exception) {
                    Log.e("SnapbackSdk", "exception occurred: " + exception.getMessage());
                }
            }
        }
    }
}
