// Replaces com.twipemobile.lib.ersdk.elements.bundle.Publication of the reading-analytics SDK
// com.twipemobile.lib.ersdk, which is not served by any registry.
package com.twipemobile.lib.ersdk.elements.bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A publication and its pages, in the order they were added.
 */
public class Publication {
    private final String reference;
    private final String name;
    private final String format;
    private final String type;
    private final List<Page> pages;

    private Publication(Builder builder) {
        this.reference = builder.reference;
        this.name = builder.name;
        this.format = builder.format;
        this.type = builder.type;
        this.pages = Collections.unmodifiableList(new ArrayList<>(builder.pages));
    }

    public String getReference() {
        return reference;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    public String getType() {
        return type;
    }

    /**
     * Unmodifiable; empty when no page was added.
     */
    public List<Page> getPages() {
        return pages;
    }

    public static class Builder {
        private final String reference;
        private final String name;
        private String format;
        private String type;
        private final List<Page> pages = new ArrayList<>();

        public Builder(String reference, String name) {
            this.reference = reference;
            this.name = name;
        }

        public Builder addPage(Page page) {
            pages.add(page);
            return this;
        }

        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Publication build() {
            return new Publication(this);
        }
    }
}
