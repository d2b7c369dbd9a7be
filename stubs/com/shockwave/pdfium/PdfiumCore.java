// Stand-in for PdfiumAndroid's PdfiumCore class. It opens, measures and draws pages with Apache
// PDFBox because the native Pdfium renderer does not load on the JVM.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Opens PDF files and draws their pages into bitmaps. Page sizes are in pixels at the display
 * density given by the context.
 */
public class PdfiumCore {
    private final int densityDpi;

    public PdfiumCore(Context context) {
        this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Reads the whole file from its start and closes the descriptor. A file that is not a PDF
     * throws IOException.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        byte[] bytes;
        try {
            // The stream is not closed on its own: closing fd below closes the descriptor it reads.
            FileInputStream in = new FileInputStream(fd.getFileDescriptor());
            in.getChannel().position(0);
            bytes = in.readAllBytes();
        } finally {
            // Unlike PdfiumAndroid, which keeps the descriptor open until closeDocument, this stub
            // closes it as soon as the bytes are read.
            fd.close();
        }
        return new PdfDocument(Loader.loadPDF(bytes));
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (doc) {
            return doc.getDocument().getNumberOfPages();
        }
    }

    /**
     * The page's crop box at the display density, with width and height swapped for pages
     * rotated by 90 or 270 degrees, so the size is that of the page as displayed.
     */
    public Size getPageSize(PdfDocument doc, int pageIndex) {
        synchronized (doc) {
            SizeF points = displayedSizeInPoints(doc.getDocument().getPage(pageIndex));
            return new Size(Math.round(points.getWidth() * densityDpi / 72f),
                    Math.round(points.getHeight() * densityDpi / 72f));
        }
    }

    /**
     * The crop box in points, with width and height swapped for pages rotated by 90 or 270
     * degrees.
     */
    private static SizeF displayedSizeInPoints(PDPage page) {
        PDRectangle box = page.getCropBox();
        int rotation = page.getRotation();
        if (rotation == 90 || rotation == 270) {
            return new SizeF(box.getHeight(), box.getWidth());
        }
        return new SizeF(box.getWidth(), box.getHeight());
    }

    /**
     * PDFBox needs no per-page preparation, so this only checks that the page exists.
     */
    public void openPage(PdfDocument doc, int pageIndex) {
        // PdfiumAndroid's openPage returns the native page handle and must come before rendering
        // that page; this stub returns nothing and renderPageBitmap works without it.
        int pageCount = getPageCount(doc);
        if (pageIndex < 0 || pageIndex >= pageCount) {
            throw new IndexOutOfBoundsException("Page " + pageIndex + " of " + pageCount);
        }
    }

    /**
     * Draws the page scaled to drawWidth x drawHeight with its top-left corner at (startX, startY)
     * of the bitmap, on a white background. Parts outside the bitmap are clipped, so a tile is a
     * shifted part of a larger page render. Annotations are drawn only when annotations is true.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawWidth, int drawHeight, boolean annotations) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // PDFBox clears the page area with the background colour before drawing.
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, width, height);
            g.translate(startX, startY);
            synchronized (doc) {
                // PDFBox scales before it rotates, so on a sideways page the x scale spans the
                // crop box height, as in the size from getPageSize.
                SizeF page = displayedSizeInPoints(doc.getDocument().getPage(pageIndex));
                PDFRenderer renderer = new PDFRenderer(doc.getDocument());
                renderer.setAnnotationsFilter(annotation -> annotations);
                renderer.renderPageToGraphics(pageIndex, g, drawWidth / page.getWidth(), drawHeight / page.getHeight());
            }
        } catch (IOException e) {
            // A page that fails to draw is logged; the bitmap keeps what was drawn so far.
            Log.e("PdfiumCore", "Cannot render page " + pageIndex, e);
        } finally {
            g.dispose();
        }

        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        for (int i = 0; i < pixels.length; i++) {
            // Forces full alpha, so the pixels stay opaque even where drawing left them translucent.
            pixels[i] |= 0xFF000000;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Releases the document; it must not be used afterwards.
     */
    public void closeDocument(PdfDocument doc) {
        synchronized (doc) {
            try {
                doc.getDocument().close();
            } catch (IOException ignore) {
                // Nothing more can be released.
            }
        }
    }
}
