// Stand-in for PdfiumAndroid's Size class. The stand-in PdfiumCore renders through Apache PDFBox
// because the native Pdfium renderer does not load on the JVM.
package com.shockwave.pdfium.util;

/**
 * A width and height in whole pixels, compared by value.
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Size)) return false;
        Size that = (Size) o;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
