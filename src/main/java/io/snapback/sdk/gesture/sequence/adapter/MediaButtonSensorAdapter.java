package io.snapback.sdk.gesture.sequence.adapter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;

/**
 * Sensor adapter for device's media button event. This adapter registers itself as the receiver of media button events.
 */
public class MediaButtonSensorAdapter extends SequenceSensorAdapter {

    private Context context;
    private AudioManager audioManager;
    private ComponentName componentName;
    private BroadcastReceiver receiver;

    /**
     * Creates a media button sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     */
    public MediaButtonSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context) {
        super(handler);
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The system delivers media-button events to this receiver class, which must be declared
        // in the app manifest. It relays them as broadcasts to the inner receiver.
        componentName = new ComponentName(context, MediaButtonReceiver.class);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // These action strings must match the ones MediaButtonReceiver broadcasts.
                if ("MediaButtonSensorAdapter.start".equals(intent.getAction())) {
                    sequenceStartDetected();
                } else if ("MediaButtonSensorAdapter.stop".equals(intent.getAction())) {
                    sequenceStopDetected();
                }
            }
        };
    }

    @Override
    public boolean sensorIsAvailable() {
        // media button handling always available
        return true;
    }

    @Override
    public void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("MediaButtonSensorAdapter.start");
        filter.addAction("MediaButtonSensorAdapter.stop");
        // Not exported: only this app's relay, not another app, can send the start and stop.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // The relay receiver is registered before media-button events are claimed, so the first
        // relayed broadcast has a listener.
        audioManager.registerMediaButtonEventReceiver(componentName);
    }

    @Override
    public void stop() {
        // Reverses start(): gives up media-button events, then removes the relay receiver.
        audioManager.unregisterMediaButtonEventReceiver(componentName);
        context.unregisterReceiver(receiver);
    }

    @Override
    public boolean isHoldEventSupported() {
        // no indication whether the button is still pressed
        return false;
    }

    /**
     * Receiver for media button events. The receiver forwards detected events to the adapter via broadcasts.
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {

        /**
         * Static, so the last action is shared by every receiver instance, including new ones the
         * system may create per broadcast. It is not reset when the adapter starts.
         */
        private static int lastAction = KeyEvent.ACTION_UP;

        public MediaButtonReceiver() {
            super();
        }

        /**
         * Handles receiving new events.
         *
         * @param context the application context.
         * @param intent  the intent passed by the system.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent == null) {
                    // Media-button intents without a key event are ignored.
                    return;
                }
                int action = keyEvent.getAction();
                // Only action changes are relayed, so holding the button sends a single start.
                if (MediaButtonReceiver.lastAction != action) {
                    if (action == KeyEvent.ACTION_DOWN) {
                        context.sendBroadcast(new Intent("MediaButtonSensorAdapter.start"));
                    } else if (action == KeyEvent.ACTION_UP) {
                        context.sendBroadcast(new Intent("MediaButtonSensorAdapter.stop"));
                    } else {
                        // Other actions are dropped without updating lastAction.
                        return;
                    }
                    MediaButtonReceiver.lastAction = action;
                }
            }
        }
    }
}
