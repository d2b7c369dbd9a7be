/*
 * Holds rendered page parts in two lists, whole-page thumbnails and grid cells of pages, each
 * behind its own lock. The cell list is guarded by a separate monitor object, and the thumbnail
 * list by synchronizing on the list itself. Callers add parts as rendering finishes, look them up
 * by page, and trim the lists by page range or zoom grid. Every removal path recycles the removed
 * part's bitmap, so a part must not be drawn after it has been clipped or removed.
 */
package pdfviewer.view.helper;

import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import pdfviewer.model.PagePart;

/**
 * The {@link CacheManager} is responsible for making sure that bitmaps in
 * passive and active caches are ready for rendering
 * Also, this class handles adding and removing from caches
 */
public final class CacheManager {
    // rendered page parts
    private final ArrayList<PagePart> activeCache;
    // list for holding thumbnails
    private final ArrayList<PagePart> thumbnails;

    /**
     * Guards access to {@link #activeCache}.
     */
    private final Object passiveActiveLock = new Object();

    public CacheManager() {
        activeCache = new ArrayList<>();
        thumbnails = new ArrayList<>();
    }

    /**
     * Appends without checking for duplicates and returns the list size after the add, which the
     * caller reports as the cell count.
     */
    public int cachePart(PagePart cell) {
        synchronized (passiveActiveLock) {
            activeCache.add(cell);
            return activeCache.size();
        }
    }

    /**
     * Keeps only parts whose page lies in the inclusive range start..end: for start 3 and end 5,
     * parts of pages 3, 4 and 5 stay and all others are recycled and dropped. The iterator's
     * remove lets the list shrink while it is being walked.
     */
    public void clipActiveCacheTo(int start, int end) {
        synchronized (passiveActiveLock) {
            for (Iterator<PagePart> iterator = activeCache.iterator();
                    iterator.hasNext(); ) {
                PagePart cell = iterator.next();
                if (cell.page < start || cell.page > end) {
                    cell.renderedBitmap.recycle();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Trims one page's cells against the current grid size; parts of other pages are never
     * touched.
     */
    public void clipPageCacheToZoom(
            int page,
            int gridSize,
            boolean discreteZoom) {
        synchronized (passiveActiveLock) {
            for (Iterator<PagePart> iterator = activeCache.iterator();
                    iterator.hasNext(); ) {
                PagePart cell = iterator.next();
                // With discrete zoom any grid other than the current one is dropped: for gridSize
                // 4, parts with grid 2 or grid 8 both go.
                if (cell.page == page && cell.gridSize != gridSize && discreteZoom) {
                    cell.renderedBitmap.recycle();
                    iterator.remove();
                } else if (cell.page == page && !discreteZoom && cell.gridSize > gridSize) {
                    cell.renderedBitmap.recycle();
                    iterator.remove();
                }

            }
        }
    }

    public void clipThumbnailTo(int start, int end) {
        synchronized (thumbnails) {
            for (Iterator<PagePart> iterator = thumbnails.iterator();
                    iterator.hasNext(); ) {
                PagePart cell = iterator.next();
                if (cell.page < start || cell.page > end) {
                    cell.renderedBitmap.recycle();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * At most one thumbnail is stored per page; when one exists, the new part is not added and the
     * stored one is kept. The nested containsThumbnail call takes the same monitor again, which
     * Java monitors allow.
     */
    public int cacheThumbnail(PagePart cell) {
        synchronized (thumbnails) {
            boolean found = containsThumbnail(cell.page);
            if (!found) {
                thumbnails.add(cell);
            } else {
                Log.d("cacheThumbnail", "we rerendered thumbnail for part :(" + cell.page);
            }
            return thumbnails.size();
        }
    }

    /**
     * The probe part carries only the page and rectangle, and ArrayList.contains matches it
     * against stored parts through PagePart's equals.
     */
    public boolean containsPagePart(int page, RectF rect) {
        PagePart tmpCell = new PagePart(page, null, rect, false, 0,0);
        synchronized (passiveActiveLock) {
            return activeCache.contains(tmpCell);
        }
    }

    public boolean containsThumbnail(int page) {
        synchronized (thumbnails) {
            for (PagePart tmpCell : thumbnails) {
                if (tmpCell.page == page) {
                    return true;
                }
            }
            return false;
        }
    }

    public ArrayList<PagePart> getPageParts(int page) {
        Log.d("getPageParts", "activeCache: " + activeCache.size() + " thumbnails: " + thumbnails.size());
        // locks our field
        synchronized (passiveActiveLock) {
            // A new list is returned, so the caller can walk it without holding the lock, though
            // the parts and their bitmaps stay shared with the cache.
            ArrayList<PagePart> cells = new ArrayList<>();
            for (PagePart cell : activeCache) {
                // add cells which fits to parameters
                if (cell.page == page) {
                    cells.add(cell);
                }
            }
            return cells;
        }
    }

    public void removePageParts(int page) {
        synchronized (passiveActiveLock) {
            ArrayList<PagePart> foundCells = new ArrayList<>();
            for (PagePart cell : activeCache) {
                // add cells which fits to parameters
                if (cell.page == page) {
                    foundCells.add(cell);
                }
            }
            // avoids java.util.ConcurrentModificationException
            for (PagePart cell : foundCells) {
                // remove found cells from cache
                activeCache.remove(cell);
                // remove(Object) has already dropped the first element equal to the found part, so
                // the bitmap is recycled only after the part has left the cache.
                cell.renderedBitmap.recycle();
            }
            Log.d("remove page parts", "activeCache: " + activeCache.size() + " thumbnails: " + thumbnails.size());
        }
    }

    public PagePart getThumbnail(int page) {
        synchronized (thumbnails) {
            for (PagePart tmpCell : thumbnails) {
                if (tmpCell.page == page) {
                    return tmpCell;
                }
            }
            return null;
        }
    }

    /**
     * Removes at most one thumbnail, the first stored for the page; an unknown page leaves the
     * list unchanged.
     */
    public void removeThumbnail(int page) {
        synchronized (thumbnails) {
            PagePart cellFound = null;
            for (PagePart tmpCell : thumbnails) {
                if (tmpCell.page == page) {
                    cellFound = tmpCell;
                    break;
                }
            }
            if (cellFound != null) {
                thumbnails.remove(cellFound);
                cellFound.renderedBitmap.recycle();
            }
        }
    }

    /**
     * The two locks are taken one after the other, never nested.
     */
    public void recycle() {
        synchronized (passiveActiveLock) {
            for (PagePart cell : activeCache) {
                cell.renderedBitmap.recycle();
            }
            activeCache.clear();
        }
        synchronized (thumbnails) {
            for (PagePart thumbnail : thumbnails) {
                thumbnail.renderedBitmap.recycle();
            }
            thumbnails.clear();
        }
    }

    public int getThumbCacheSize() {
        return thumbnails.size();
    }

    public int getPdfCellsCacheSize() {
        return activeCache.size();
    }

}
