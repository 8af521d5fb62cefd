// Stand-in for the analytics client's hit builder: collects an event's fields into a map.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> fields = new LinkedHashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        // Plain keys like action here; the real builder uses &-prefixed keys such as &ea.
        builder.fields.put("type", "event");
        builder.fields.put("category", category);
        builder.fields.put("action", action);
        builder.fields.put("label", label);
        if (value != null)
            builder.fields.put("value", value.toString());
        return builder;
    }

    public Map<String, String> build() {
        return fields;
    }
}
