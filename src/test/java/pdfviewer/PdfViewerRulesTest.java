/*
 * Tests the viewer's helper classes on their own, each with fresh instances and hand-picked
 * numbers, so every expected grid size, cell index and cache size can be worked out by hand.
 * Bitmaps are 1x1 and only their recycled state is checked; the multi-file test writes real PDFs
 * into the temporary folder.
 */
package pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

import example.SamplePdfs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pdfviewer.listener.Callbacks;
import pdfviewer.model.PagePart;
import pdfviewer.model.RenderRange;
import pdfviewer.source.MultiFileDocumentSource;
import pdfviewer.source.StaticMultiFileDocumentSource;
import pdfviewer.view.adapter.PdfPageDataHolder;
import pdfviewer.view.helper.CacheManager;

/** The rules the viewer's helper classes carry: render grid, cache clipping, callbacks, sources. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void renderGridRoundsEachSideUpToAPerfectSquareAndClampsTheRange() {
        // 512 is the part size the comment below divides by.
        PdfPageDataHolder holder = new PdfPageDataHolder(0, 512);
        holder.setPageSize(new SizeF(600, 800), 600, 800, false);
        RectF page = new RectF(0, 0, 600, 800);
        // 600/512 and 800/512 need 2 parts a side, raised to 4: a 4x4 grid; right and bottom edges
        // of exactly 1.0 stay in the grid
        assertFalse(holder.updateVisibleArea(page, page, new Matrix()));
        assertEquals(16, holder.getTotalNbCellsInGrid());
        assertEquals(16, holder.getTotalNbCellsToRender());
        assertEquals(3, holder.getRenderRange().getRightRenderColumnIndex());
        assertEquals(3, holder.getRenderRange().getBottomRenderRowIndex());
        assertTrue(holder.isZoomLevelOne());

        // zoom 3: 1800 px wide needs 4 parts (stays 4), 2400 px high needs 5 (raised to 9)
        Matrix zoom = new Matrix();
        zoom.setScale(3, 3);
        // The visible rect is in unzoomed page units: 150..300 of 600 and 200..400 of 800 are the
        // fractions 0.25..0.5 both ways.
        assertTrue(holder.updateVisibleArea(new RectF(150, 200, 300, 400), page, zoom));
        RenderRange range = holder.getRenderRange();
        assertEquals(36, holder.getTotalNbCellsInGrid());
        // Columns: 0.25 and 0.5 of 4 give indices 1 and 2. Rows: 0.25 and 0.5 of 9 give 2.25 and
        // 4.5, so 2 and 4. That is 2 columns by 3 rows, the 6 cells asserted below, and the
        // visible share is 0.25 x 0.25 = 0.0625.
        assertEquals(Arrays.asList(1, 2, 2, 4), Arrays.asList(range.getLeftRenderColumnIndex(),
                range.getRightRenderColumnIndex(), range.getTopRenderRowIndex(), range.getBottomRenderRowIndex()));
        assertEquals(6, holder.getTotalNbCellsToRender());
        assertFalse(holder.isZoomLevelOne());
        assertEquals(0.0625f, holder.getVisiblePart().getVisibleAreaPercentage(), 1e-6f);
    }

    private static PagePart part(int page, int gridSize, float left) {
        // Each part is a quarter-by-quarter rect at the given left offset, so parts of one page
        // differ by position as well as by grid size.
        return new PagePart(page, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
                new RectF(left, 0, left + 0.25f, 0.25f), false, 1, gridSize);
    }

    @Test
    public void cacheClipsPagesInclusivelyAndZoomLevelsDiscretelyOrNot() {
        CacheManager cache = new CacheManager();
        PagePart[] parts = {part(0, 1, 0), part(1, 1, 0), part(2, 1, 0), part(3, 1, 0)};
        for (PagePart p : parts) {
            cache.cachePart(p);
        }
        // Both bounds are kept: pages 1 and 2 stay, and the evicted parts of pages 0 and 3 have
        // their bitmaps recycled.
        cache.clipActiveCacheTo(1, 2);
        assertEquals(2, cache.getPdfCellsCacheSize());
        assertTrue(parts[0].renderedBitmap.isRecycled() && parts[3].renderedBitmap.isRecycled());
        assertFalse(parts[1].renderedBitmap.isRecycled() || parts[2].renderedBitmap.isRecycled());

        // Page 1 now holds grid sizes 1, 4 and 16, and page 2 holds 1 and 16; clipping page 1
        // leaves page 2 alone.
        cache.cachePart(part(1, 4, 0.25f));
        cache.cachePart(part(1, 16, 0.5f));
        cache.cachePart(part(2, 16, 0.5f));
        cache.clipPageCacheToZoom(1, 4, false); // only finer parts of page 1 go
        assertEquals(Arrays.asList(1, 4), gridSizes(cache.getPageParts(1)));
        assertEquals(Arrays.asList(1, 16), gridSizes(cache.getPageParts(2)));
        cache.clipPageCacheToZoom(1, 4, true); // every other zoom level of page 1 goes
        assertEquals(Arrays.asList(4), gridSizes(cache.getPageParts(1)));
        assertEquals(Arrays.asList(1, 16), gridSizes(cache.getPageParts(2)));
    }

    /**
     * Keeps the order the cache returns, so the list assertions also check that parts stay in
     * insertion order.
     */
    private static List<Integer> gridSizes(List<PagePart> parts) {
        List<Integer> sizes = new ArrayList<>();
        for (PagePart p : parts) {
            sizes.add(p.gridSize);
        }
        return sizes;
    }

    @Test
    public void cacheKeepsOneThumbnailPerPage() {
        CacheManager cache = new CacheManager();
        PagePart first = part(0, 1, 0);
        // cacheThumbnail returns the number of thumbnails held: a second part for page 0 keeps the
        // first one and the count stays 1, while a part for page 1 makes it 2.
        assertEquals(1, cache.cacheThumbnail(first));
        assertEquals(1, cache.cacheThumbnail(part(0, 1, 0)));
        assertSame(first, cache.getThumbnail(0));
        assertEquals(2, cache.cacheThumbnail(part(1, 1, 0)));
    }

    @Test
    public void pageChangeRepeatsAreDroppedAcrossBothOverloads() {
        Callbacks callbacks = new Callbacks();
        List<String> got = new ArrayList<>();
        callbacks.callOnPageChange(new int[] {0}, 3); // no listener yet: not remembered
        // Trace: the first call after the listener is set reports and the repeat does not. An
        // Integer[] with the same pages counts as the same, a new page count reports, and new
        // pages report. The Integer[] repeat of them does not, and going back to page 0 reports
        // again.
        callbacks.setOnPageChange((pages, count) -> got.add(Arrays.toString(pages) + "/" + count));
        callbacks.callOnPageChange(new int[] {0}, 3);
        callbacks.callOnPageChange(new int[] {0}, 3);
        callbacks.callOnPageChange(new Integer[] {0}, 3);
        callbacks.callOnPageChange(new Integer[] {0}, 4);
        callbacks.callOnPageChange(new int[] {1, 2}, 4);
        callbacks.callOnPageChange(new Integer[] {1, 2}, 4);
        callbacks.callOnPageChange(new int[] {0}, 4);
        assertEquals(Arrays.asList("[0]/3", "[0]/4", "[1, 2]/4", "[0]/4"), got);
    }

    @Test
    public void multiFileSourceCachesOpenDocumentsUntilClose() throws Exception {
        PdfiumCore core = new PdfiumCore(RuntimeEnvironment.getApplication());
        File pdf = SamplePdfs.create(tmp.newFile("a.pdf"), "A");
        File late = new File(tmp.getRoot(), "late.pdf");
        File text = tmp.newFile("text.pdf");
        Files.write(text.toPath(), "not a pdf".getBytes());
        MultiFileDocumentSource source = StaticMultiFileDocumentSource.from(
                Arrays.asList(pdf, late, text), Arrays.asList(null, null, null));

        // The open document is cached per file index, so a second open returns the same instance
        // until close drops it.
        PdfDocument first = source.openPageFile(core, 0);
        assertNotNull(first);
        assertSame(first, source.openPageFile(core, 0));
        source.close(core);
        PdfDocument reopened = source.openPageFile(core, 0);
        assertNotNull(reopened);
        assertNotSame(first, reopened);

        // A non-PDF file and a file that does not exist yet both give null and a 0x0 size.
        assertNull(source.openPageFile(core, 2));
        assertEquals(new Size(0, 0), source.getPageSize(core, 2));
        assertNull(source.openPageFile(core, 1));
        assertEquals(new Size(0, 0), source.getPageSize(core, 1));
        // neither failure is remembered: once the file is there, it opens and has its size
        SamplePdfs.create(late, "late");
        assertNotNull(source.openPageFile(core, 1));
        // Both files hold one sample page each and are expected to have the same page size.
        assertEquals(source.getPageSize(core, 0), source.getPageSize(core, 1));
        assertTrue(source.getPageSize(core, 1).getWidth() > 0);
        source.close(core);
    }
}
