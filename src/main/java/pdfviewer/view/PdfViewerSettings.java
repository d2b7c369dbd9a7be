/*
 * Holds the viewer's options as final fields: render part size, cache sizes, thumbnail quality,
 * bitmap config, zoom levels, debug flags, area-in-view timings and a loading logo. Instances come
 * only from the nested Builder, whose fields carry the defaults. build passes the builder's
 * current values into the private constructor, and toBuilder copies them back out, so a caller can
 * change a few values and build a fresh instance. No value is range-checked anywhere along that
 * path.
 */
package pdfviewer.view;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

/**
 * Immutable viewer settings. {@link PdfViewerSettings} should be
 * created using {@link Builder}.
 */
public final class PdfViewerSettings {

    /**
     * Defaults to 512 unless set on the Builder.
     */
    public final int partSize;
    /**
     * Defaults to 480.
     */
    public final int bitmapCacheSize;
    /**
     * Defaults to 12.
     */
    public final int thumbnailCacheSize;
    public final float thumbQuality;
    /**
     * Defaults to RGB_565.
     */
    public final Config bitmapConfig;
    public final boolean eagerThumbnails;
    /**
     * Defaults to 0.
     */
    public final int preloadOffset;
    public final boolean dualPageMode;
    public final boolean doubleTapEnabled;
    /**
     * Defaults to 1; nothing in this class enforces minZoom <= midZoom <= maxZoom.
     */
    public final float minZoom;
    /**
     * Defaults to 4.
     */
    public final float midZoom;
    /**
     * Defaults to 16.
     */
    public final float maxZoom;
    public final boolean thumbsWhenNoZoom;
    public final boolean showDebugOutlines;
    public final boolean showNormalizedGridDebugOutlines;
    /**
     * Named in milliseconds; defaults to 200.
     */
    public final int areaInViewDebounceTimeMillis;
    /**
     * Named in milliseconds; defaults to 1000.
     */
    public final int areaInViewDeadManTimeMillis;
    /**
     * Held by reference, so the bitmap is shared with whoever passed it to the Builder; defaults
     * to null.
     */
    public final Bitmap loadingLogo;

    /**
     * Private, so Builder.build is the only way to create an instance; every argument is stored as
     * given, without checks.
     */
    private PdfViewerSettings(int partSize,
                              int bitmapCacheSize,
                              int thumbnailCacheSize,
                              float thumbQuality,
                              Config bitmapConfig,
                              boolean eagerThumbnails,
                              int preloadOffset,
                              boolean dualPageMode,
                              boolean doubleTapEnabled,
                              float minZoom,
                              float midZoom,
                              float maxZoom,
                              boolean thumbsWhenNoZoom,
                              boolean showDebugOutlines,
                              boolean showNormalizedGridDebugOutlines,
                              int areaInViewDebounceTimeMillis,
                              int areaInViewDeadManTimeMillis,
                              Bitmap loadingLogo) {

        this.partSize = partSize;
        this.bitmapCacheSize = bitmapCacheSize;
        this.thumbnailCacheSize = thumbnailCacheSize;
        this.thumbQuality = thumbQuality;
        this.bitmapConfig = bitmapConfig;
        this.eagerThumbnails = eagerThumbnails;
        this.preloadOffset = preloadOffset;
        this.dualPageMode = dualPageMode;
        this.doubleTapEnabled = doubleTapEnabled;
        this.minZoom = minZoom;
        this.midZoom = midZoom;
        this.maxZoom = maxZoom;
        this.thumbsWhenNoZoom = thumbsWhenNoZoom;
        this.showDebugOutlines = showDebugOutlines;
        this.showNormalizedGridDebugOutlines = showNormalizedGridDebugOutlines;
        this.areaInViewDebounceTimeMillis = areaInViewDebounceTimeMillis;
        this.areaInViewDeadManTimeMillis = areaInViewDeadManTimeMillis;
        this.loadingLogo = loadingLogo;
    }

    /**
     * Use this method to override settings.
     */
    public Builder toBuilder() {
        // Copies all 18 fields into a new Builder. The calls set independent fields, so their
        // order does not matter. A new field must be added to the constructor, build and this
        // chain, or a toBuilder round trip will reset it to the Builder default.
        return new Builder()
                .withBitmapCacheSize(bitmapCacheSize)
                .withBitmapConfig(bitmapConfig)
                .withDualPageMode(dualPageMode)
                .withEagerThumbnails(eagerThumbnails)
                .withPartSize(partSize)
                .withPreloadOffset(preloadOffset)
                .withThumbnailCacheSize(thumbnailCacheSize)
                .withThumbQuality(thumbQuality)
                .withDoubleTapEnabled(doubleTapEnabled)
                .withMinZoom(minZoom)
                .withMidZoom(midZoom)
                .withMaxZoom(maxZoom)
                .withShowDebugOutlines(showDebugOutlines)
                .withShowNormalizedGridDebugOutlines(showNormalizedGridDebugOutlines)
                .withAreaInViewDebounceTime(areaInViewDebounceTimeMillis)
                .withAreaInViewDeadManTime(areaInViewDeadManTimeMillis)
                .withThumbsWhenNoZoom(thumbsWhenNoZoom)
                .withLoadingLogo(loadingLogo);
    }

    /**
     * Builder that creates {@link PdfViewerSettings}
     */
    static final class Builder {

        /**
         * These initial values are the defaults any settings object gets for fields the caller
         * never sets.
         */
        private int partSize = 512;
        private int bitmapCacheSize = 480;
        private int thumbnailCacheSize = 12;
        private float thumbQuality = 1f;
        private boolean thumbsWhenNoZoom = true;
        /**
         * RGB_565 stores 2 bytes per pixel with no alpha channel, half the memory of ARGB_8888.
         */
        private Config bitmapConfig = Config.RGB_565;
        private boolean eagerThumbnails = false;
        private int preloadOffset = 0;
        private boolean dualPageMode = false;
        private boolean doubleTapEnabled = true;
        private float minZoom = 1f;
        private float midZoom = 4f;
        private float maxZoom = 16f;
        private boolean showDebugOutlines = false;
        private boolean showNormalizedGridDebugOutlines = false;
        private int areaInViewDebounceTimeMillis = 200;
        private int areaInViewDeadManTimeMillis = 1000;
        /**
         * Left null unless withLoadingLogo is called.
         */
        private Bitmap loadingLogo = null;

        /**
         * Size of each part that a page is rendered in while zoomed.
         */
        public Builder withPartSize(int partSize) {
            // Each setter stores its argument unchecked and returns this, so calls can be chained.
            this.partSize = partSize;
            return this;
        }

        /**
         * Sets the logo bitmap shown while a page is loading.
         */
        public Builder withLoadingLogo(Bitmap loadingLogo) {
            // Null is accepted and simply clears the logo.
            this.loadingLogo = loadingLogo;
            return this;
        }

        /**
         * Defines if thumbnails should be shown when there's no zoom applied.
         */
        public Builder withThumbsWhenNoZoom(boolean show) {
            this.thumbsWhenNoZoom = show;
            return this;
        }

        /**
         * Size of the bitmap cache.
         */
        public Builder withBitmapCacheSize(int bitmapCacheSize) {
            this.bitmapCacheSize = bitmapCacheSize;
            return this;
        }

        public Builder withThumbnailCacheSize(int thumbnailCacheSize) {
            // Stored as given; zero or negative values are not rejected here.
            this.thumbnailCacheSize = thumbnailCacheSize;
            return this;
        }

        public Builder withThumbQuality(float quality) {
            // Stored as given, with no clamping.
            this.thumbQuality = quality;
            return this;
        }

        /**
         * See {@link Config} to read further information.
         */
        public Builder withBitmapConfig(Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        public Builder withEagerThumbnails(boolean eagerThumbnails) {
            this.eagerThumbnails = eagerThumbnails;
            return this;
        }

        public Builder withPreloadOffset(int preloadOffset) {
            // Stored as given; the default is 0.
            this.preloadOffset = preloadOffset;
            return this;
        }

        /**
         * Enables showing two pages side by side.
         */
        public Builder withDualPageMode(boolean dualPageMode) {
            this.dualPageMode = dualPageMode;
            return this;
        }

        public Builder withDoubleTapEnabled(boolean doubleTapEnabled) {
            this.doubleTapEnabled = doubleTapEnabled;
            return this;
        }

        public Builder withMinZoom(float minZoom) {
            // The three zoom setters are independent, so min, mid and max may be set in any order
            // or left inconsistent.
            this.minZoom = minZoom;
            return this;
        }

        public Builder withMidZoom(float midZoom) {
            this.midZoom = midZoom;
            return this;
        }

        public Builder withMaxZoom(float maxZoom) {
            this.maxZoom = maxZoom;
            return this;
        }

        public Builder withShowDebugOutlines(boolean showDebugOutlines) {
            this.showDebugOutlines = showDebugOutlines;
            return this;
        }

        public Builder withShowNormalizedGridDebugOutlines(boolean showNormalizedGrid) {
            this.showNormalizedGridDebugOutlines = showNormalizedGrid;
            return this;
        }

        public Builder withAreaInViewDebounceTime(int debounce) {
            // The value is in milliseconds, as the field name states.
            this.areaInViewDebounceTimeMillis = debounce;
            return this;
        }

        public Builder withAreaInViewDeadManTime(int deadManTime) {
            // The value is in milliseconds, as the field name states.
            this.areaInViewDeadManTimeMillis = deadManTime;
            return this;
        }

        /**
         * Creates the settings.
         */
        public PdfViewerSettings build() {
            // Arguments must follow the constructor's parameter order exactly. Neighbours such as
            // minZoom, midZoom and maxZoom (floats), or the two timing ints, share a type, so
            // swapping them would still compile. Each call yields a new, independent instance, and
            // the builder can be reused.
            return new PdfViewerSettings(
                    partSize,
                    bitmapCacheSize,
                    thumbnailCacheSize,
                    thumbQuality,
                    bitmapConfig,
                    eagerThumbnails,
                    preloadOffset,
                    dualPageMode,
                    doubleTapEnabled,
                    minZoom,
                    midZoom,
                    maxZoom,
                    thumbsWhenNoZoom,
                    showDebugOutlines,
                    showNormalizedGridDebugOutlines,
                    areaInViewDebounceTimeMillis,
                    areaInViewDeadManTimeMillis,
                    loadingLogo);
        }
    }
}
