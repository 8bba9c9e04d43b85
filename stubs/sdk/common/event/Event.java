package sdk.common.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's event type, which can't be had here: Params holds the values
 * of one event for EventTracker.
 */
public class Event {

    public static class Params {
        private final Map<String, String> values = new LinkedHashMap<>();

        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
