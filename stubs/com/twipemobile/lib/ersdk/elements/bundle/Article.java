// Replaces com.twipemobile.lib.ersdk.elements.bundle.Article of the reading-analytics SDK
// com.twipemobile.lib.ersdk, which is not served by any registry.
package com.twipemobile.lib.ersdk.elements.bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An article on a page. Custom properties can still be added after it is built.
 */
public class Article {
    private final String reference;
    private final String title;
    private final String author;
    private final int percentageInView;
    private final int wordCount;
    private final Map<String, String> customProperties = new LinkedHashMap<>();

    private Article(Builder builder) {
        this.reference = builder.reference;
        this.title = builder.title;
        this.author = builder.author;
        this.percentageInView = builder.percentageInView;
        this.wordCount = builder.wordCount;
    }

    /**
     * Adds a property, replacing any earlier value for the same key.
     */
    public void addCustomProperty(String key, String value) {
        customProperties.put(key, value);
    }

    public String getReference() {
        return reference;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null when no author was set.
     */
    public String getAuthor() {
        return author;
    }

    public int getPercentageInView() {
        return percentageInView;
    }

    public int getWordCount() {
        return wordCount;
    }

    /**
     * Unmodifiable view, in the order the properties were added.
     */
    public Map<String, String> getCustomProperties() {
        return Collections.unmodifiableMap(customProperties);
    }

    public static class Builder {
        private final String reference;
        private final String title;
        private String author;
        private int percentageInView;
        private int wordCount;

        public Builder(String reference, String title) {
            this.reference = reference;
            this.title = title;
        }

        public Builder setAuthor(String author) {
            this.author = author;
            return this;
        }

        public Builder setPercentageInView(int percentageInView) {
            this.percentageInView = percentageInView;
            return this;
        }

        public Builder setWordCount(int wordCount) {
            this.wordCount = wordCount;
            return this;
        }

        public Article build() {
            return new Article(this);
        }
    }
}
