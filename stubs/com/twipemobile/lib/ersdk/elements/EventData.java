// Replaces com.twipemobile.lib.ersdk.elements.EventData of the reading-analytics SDK
// com.twipemobile.lib.ersdk, which is not served by any registry.
package com.twipemobile.lib.ersdk.elements;

import com.twipemobile.lib.ersdk.elements.bundle.Bundle;

/**
 * One reading event, holding the bundle that was read.
 */
public class EventData {
    private final Bundle bundle;

    private EventData(Builder builder) {
        this.bundle = builder.bundle;
    }

    /**
     * May be null.
     */
    public Bundle getBundle() {
        return bundle;
    }

    public static class Builder {
        private final Bundle bundle;

        public Builder(Bundle bundle) {
            this.bundle = bundle;
        }

        public EventData build() {
            return new EventData(this);
        }
    }
}
