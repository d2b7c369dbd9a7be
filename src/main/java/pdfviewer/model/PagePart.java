/*
 * Holds one rendered bitmap together with the page it belongs to and the part of that page it
 * covers, in page-relative bounds. Equality ignores the bitmap and the other fields and looks only
 * at page and bounds, with a small tolerance. hashCode uses the page alone, so parts that are
 * equal always hash alike.
 */
package pdfviewer.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * A page part represents a page and the relative rectangular bounds for the rendered bitmap it contains.
 */
public class PagePart {
    public final int page;
    public final Bitmap renderedBitmap;
    public final RectF pageRelativeBounds;
    public final boolean thumbnail;
    public final int gridSize;
    public final int totalNbToBeRenderedCells;

    /**
     * The last two arguments come in the opposite order to the field declarations:
     * totalNbToBeRenderedCells comes before gridSize.
     */
    public PagePart(int page, Bitmap renderedBitmap, RectF pageRelativeBounds, boolean thumbnail,
                    int totalNbToBeRenderedCells, int gridSize) {
        this.page = page;
        this.renderedBitmap = renderedBitmap;
        this.pageRelativeBounds = pageRelativeBounds;
        this.thumbnail = thumbnail;
        this.totalNbToBeRenderedCells = totalNbToBeRenderedCells;
        this.gridSize = gridSize;
    }

    @Override
    public boolean equals(Object obj) {
        // Bounds that differ by less than this on every edge count as equal, so an edge at 0.25
        // matches one at 0.25004 but not one at 0.2502.
        double precision = 0.0001;
        if (!(obj instanceof PagePart)) {
            return false;
        } else {
            PagePart other = (PagePart) obj;
            return other.page == this.page
                    && Math.abs(other.pageRelativeBounds.left - this.pageRelativeBounds.left) < precision
                    && Math.abs(other.pageRelativeBounds.right - this.pageRelativeBounds.right) < precision
                    && Math.abs(other.pageRelativeBounds.top - this.pageRelativeBounds.top) < precision
                    && Math.abs(other.pageRelativeBounds.bottom - this.pageRelativeBounds.bottom) < precision;

        }
    }

    @Override
    public int hashCode() {
        // Only the page: equals compares the bounds with a tolerance, which no hash of them follows.
        return page;
    }

    /**
     * Compares only the sizes of the two bounds, not where they sit: a 0.5 by 0.5 part and a 0.2
     * by 0.1 part give sqrt(0.3² + 0.4²) = sqrt(0.09 + 0.16) = 0.5 wherever they are on the page.
     */
    public double distanceTo(PagePart other) {
        float width = pageRelativeBounds.right - pageRelativeBounds.left;
        float height = pageRelativeBounds.bottom - pageRelativeBounds.top;
        float otherWidth = other.pageRelativeBounds.right - other.pageRelativeBounds.left;
        float otherHeight = other.pageRelativeBounds.bottom - other.pageRelativeBounds.top;
        return Math.sqrt(Math.pow(otherWidth - width, 2) + Math.pow(otherHeight - height, 2));
    }

    @Override
    public String toString() {
        return "PagePart{page=" + page + ", thumbnail=" + thumbnail + ", pageRelativeBounds=" + pageRelativeBounds + '}';
    }
}
