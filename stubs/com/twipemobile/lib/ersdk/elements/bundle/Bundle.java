// Replaces com.twipemobile.lib.ersdk.elements.bundle.Bundle of the reading-analytics SDK
// com.twipemobile.lib.ersdk, which is not served by any registry.
package com.twipemobile.lib.ersdk.elements.bundle;

import java.util.Date;

/**
 * An edition of a product, holding the publication that was read.
 */
public class Bundle {
    private final String reference;
    private final Date date;
    private final String bundleName;
    private final String editionName;
    private final String productName;
    private final Publication publication;

    private Bundle(Builder builder) {
        this.reference = builder.reference;
        this.date = builder.date;
        this.bundleName = builder.bundleName;
        this.editionName = builder.editionName;
        this.productName = builder.productName;
        this.publication = builder.publication;
    }

    public String getReference() {
        return reference;
    }

    public Date getDate() {
        return date;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getEditionName() {
        return editionName;
    }

    public String getProductName() {
        return productName;
    }

    public Publication getPublication() {
        return publication;
    }

    public static class Builder {
        private final String reference;
        private final Date date;
        private final String bundleName;
        private final String editionName;
        private String productName;
        private Publication publication;

        public Builder(String reference, Date date, String bundleName, String editionName) {
            this.reference = reference;
            this.date = date;
            this.bundleName = bundleName;
            this.editionName = editionName;
        }

        public Builder setPublication(Publication publication) {
            this.publication = publication;
            return this;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Bundle build() {
            return new Bundle(this);
        }
    }
}
