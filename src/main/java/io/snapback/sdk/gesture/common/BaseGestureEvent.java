/*
 * Base for gesture events, holding the handler that raised the event, an integer type code and a
 * timestamp, all set once in the constructor and read through getters, with a text form listing
 * them.
 */
package io.snapback.sdk.gesture.common;

public abstract class BaseGestureEvent {
    private BaseGestureHandler<?, ?> handler;
    private int type;
    private long timestamp;

    public BaseGestureEvent(BaseGestureHandler<?, ?> source, int type, long timestamp) {
        this.handler = source;
        this.type = type;
        this.timestamp = timestamp;
    }

    public BaseGestureHandler<?, ?> getHandler() {
        return this.handler;
    }

    public int getType() {
        return this.type;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public String toString() {
        StringBuffer builder = new StringBuffer();
        // The class is abstract, so this prints the concrete subclass's name rather than
        // BaseGestureEvent.
        builder.append(getClass().getSimpleName());
        builder.append(" [handler=");
        // Appending the handler uses its own toString, or the text "null" when no handler was
        // given.
        builder.append(this.handler);
        builder.append(", type=");
        builder.append(this.type);
        builder.append(", timestamp=");
        builder.append(this.timestamp);
        builder.append("]");
        return builder.toString();
    }
}
