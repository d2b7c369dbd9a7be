// Replaces com.twipemobile.lib.ersdk.elements.bundle.Page of the reading-analytics SDK
// com.twipemobile.lib.ersdk, which is not served by any registry.
package com.twipemobile.lib.ersdk.elements.bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page of a publication and its articles, in the order they were added.
 */
public class Page {
    private final String reference;
    private final int position;
    private final String section;
    private final String thumbnailURL;
    private final int percentageInView;
    private final List<Article> articles;

    private Page(Builder builder) {
        this.reference = builder.reference;
        this.position = builder.position;
        this.section = builder.section;
        this.thumbnailURL = builder.thumbnailURL;
        this.percentageInView = builder.percentageInView;
        this.articles = Collections.unmodifiableList(new ArrayList<>(builder.articles));
    }

    public String getReference() {
        return reference;
    }

    public int getPosition() {
        return position;
    }

    public String getSection() {
        return section;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public int getPercentageInView() {
        return percentageInView;
    }

    /**
     * Unmodifiable; empty when no article was added.
     */
    public List<Article> getArticles() {
        return articles;
    }

    public static class Builder {
        private final String reference;
        private final int position;
        private final String section;
        private String thumbnailURL;
        private int percentageInView;
        private final List<Article> articles = new ArrayList<>();

        public Builder(String reference, int position, String section) {
            this.reference = reference;
            this.position = position;
            this.section = section;
        }

        public Builder addArticle(Article article) {
            articles.add(article);
            return this;
        }

        public Builder setThumbnailURL(String thumbnailURL) {
            this.thumbnailURL = thumbnailURL;
            return this;
        }

        public Builder setPercentageInView(int percentageInView) {
            this.percentageInView = percentageInView;
            return this;
        }

        public Page build() {
            return new Page(this);
        }
    }
}
