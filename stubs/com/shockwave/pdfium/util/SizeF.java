// Stand-in for PdfiumAndroid's SizeF class. The stand-in PdfiumCore renders through Apache PDFBox
// because the native Pdfium renderer does not load on the JVM.
package com.shockwave.pdfium.util;

/**
 * A width and height in fractional pixels, compared by value.
 */
public class SizeF {
    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SizeF)) return false;
        SizeF that = (SizeF) o;
        // Float.compare keeps equals consistent with hashCode, including for 0.0f and -0.0f.
        return Float.compare(width, that.width) == 0 && Float.compare(height, that.height) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
