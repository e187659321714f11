/*
 * Base for gesture handlers: it keeps a thread-safe set of listeners that notifyListeners hands
 * each produced event to, and reports usage to Google Analytics. The constructor creates the
 * GoogleAnalytics instance and tracker only on API 14 and up; otherwise both stay null and every
 * tracking method does nothing or returns false. start and stop each send one event hit tagged
 * with the user and app details, so setUsageTrackingDetails must run before start for them to
 * appear on its hit.
 */
package io.snapback.sdk.gesture.common;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Generic gesture handler.
 *
 * @param <E> type of the events produced by this handler
 * @param <L> type of the listeners notified by this handler
 */
public abstract class BaseGestureHandler<E extends BaseGestureEvent, L extends BaseGestureHandlerListener<E>> {

    /**
     * Log tag
     */
    protected final String LOG_TAG = "SnapbackSdk";

    /**
     * Context
     */
    protected Context context;

    /**
     * Listeners
     */
    protected Set<L> listeners;

    /**
     * Null below API 14; the opt-out and dry-run accessors check it before use.
     */
    protected GoogleAnalytics analytics;

    /**
     * When null, start and stop send nothing.
     */
    protected Tracker tracker;

    /**
     * Sent as custom dimension 1; null is replaced by "-".
     */
    protected String userInfo;

    protected String appInfo;

    //~--- constructors ---------------------------------------------------------

    public BaseGestureHandler(Context context) {
        super();
        this.context = context;
        // Copy-on-write, so a listener can register or unregister from inside onEvent without
        // breaking the loop in notifyListeners; adding an equal listener twice has no effect.
        this.listeners = new CopyOnWriteArraySet<L>();
        analytics = null;
        tracker = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            analytics = GoogleAnalytics.getInstance(context);
            analytics.getLogger().setLogLevel(0);
            if (analytics != null) {
                tracker = analytics.newTracker("UA-00000000-0");
            }
        }
    }

    //~--- set/get methods ------------------------------------------------------

    public final void setUsageTrackingOptOut(boolean value) {
        // getInstance returns a process-wide instance, so the opt-out set here applies to every
        // handler's tracker.
        if (analytics != null) {
            analytics.setAppOptOut(value);
        }
    }

    public final boolean getUsageTrackingOptOut() {
        if (analytics != null) {
            return analytics.getAppOptOut();
        }
        return false;
    }

    public final void setUsageTrackingDryRun(boolean value) {
        if (analytics != null) {
            analytics.setDryRun(value);
        }
    }

    public final boolean getUsageTrackingDryRun() {
        if (analytics != null) {
            return analytics.isDryRunEnabled();
        }
        return false;
    }

    public final void setUsageTrackingDetails(String userInfo, String appInfo) {
        this.userInfo = userInfo;
        this.appInfo = appInfo;
    }

    protected HitBuilders.EventBuilder getAnalyticsEventBuilder(String action) {
        // Category is the runtime class name: a HubGestureHandler starting yields category
        // "HubGestureHandler" with action "start".
        HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder(this.getClass().getSimpleName(), action);
        if (userInfo != null) {
            eb.setCustomDimension(1, userInfo);
        } else {
            eb.setCustomDimension(1, "-");
        }
        if (appInfo != null) {
            eb.setCustomDimension(2, appInfo);
        } else {
            eb.setCustomDimension(2, "-");
        }
        return eb;
    }

    //~--- methods --------------------------------------------------------------

    /**
     * Register a listener.
     */
    public void register(L listener) {
        this.listeners.add(listener);
    }

    /**
     * Unregister a listener.
     */
    public void unregister(L listener) {
        this.listeners.remove(listener);
    }

    /**
     * Notify listeners of an event
     */
    protected void notifyListeners(E evt) {
        for (L listener : this.listeners) {
            // Listeners run synchronously on the caller's thread in registration order; an
            // exception from one stops the rest.
            listener.onEvent(evt);
        }
    }

    /**
     * Start handler
     */
    public void start() {
        //	track usage
        if (tracker != null) {
            tracker.send(getAnalyticsEventBuilder("start").build());
        }
    }

    /**
     * Stop handler
     */
    public void stop() {
        //	track usage
        if (tracker != null) {
            tracker.send(getAnalyticsEventBuilder("stop").build());
        }
    }
}
