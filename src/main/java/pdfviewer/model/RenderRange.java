/*
 * Describes which cells of a page's column-by-row grid are to be rendered, as an inclusive block
 * running from the left and top indices to the right and bottom ones. update replaces the grid and
 * the block in place and reports whether any value differed, so callers can skip work when a range
 * is unchanged.
 */
package pdfviewer.model;

public class RenderRange {
    private int pageIndex;
    private GridSize gridSize;
    private int leftRenderColumnIndex;
    private int topRenderRowIndex;
    private int rightRenderColumnIndex, bottomRenderRowIndex;

    /**
     * Starts with a 0 by 0 grid and the single-cell block 0..0, so getTotalNbCellsToRender gives 1
     * until update is called.
     */
    public RenderRange(int pageIndex) {
        this(pageIndex, 0, 0, 0, 0, 0, 0);
    }

    public RenderRange(int pageIndex, int gridNbCols, int gridNbRows, int left, int top, int right, int bottom) {
        this.pageIndex = pageIndex;
        this.gridSize = new GridSize(gridNbCols, gridNbRows);
        this.leftRenderColumnIndex = left;
        this.rightRenderColumnIndex = right;
        this.topRenderRowIndex = top;
        this.bottomRenderRowIndex = bottom;
    }

    /**
     * Builds a new GridSize instead of sharing the other range's, because update changes the grid
     * in place and would otherwise alter both ranges.
     */
    public RenderRange(RenderRange range) {
        this.pageIndex = range.pageIndex;
        this.gridSize = new GridSize(range.gridSize.getNbCols(), range.gridSize.getNbRows());
        this.leftRenderColumnIndex = range.leftRenderColumnIndex;
        this.rightRenderColumnIndex = range.rightRenderColumnIndex;
        this.topRenderRowIndex = range.topRenderRowIndex;
        this.bottomRenderRowIndex = range.bottomRenderRowIndex;
    }

    @Override
    public String toString() {
        return "RenderRange{" +
                "page=" + pageIndex +
                ", gridSize=" +  gridSize +
                ", left=" +  leftRenderColumnIndex +
                ", right=" + rightRenderColumnIndex +
                ", top=" +  topRenderRowIndex +
                ", bottom=" + bottomRenderRowIndex +
                '}';
    }

    public boolean update(int gridNbCols, int gridNbRows, int left, int top, int right, int bottom) {
        // Every new value is compared with the current one before anything is overwritten. The
        // fields are still assigned even when nothing changed.
        boolean isChanged = gridNbCols != gridSize.getNbCols() || gridNbRows != gridSize.getNbRows() ||
            left != leftRenderColumnIndex || right != rightRenderColumnIndex || top != topRenderRowIndex ||
                bottom != bottomRenderRowIndex;

        gridSize.setSize(gridNbCols, gridNbRows);
        this.leftRenderColumnIndex = left;
        this.topRenderRowIndex = top;
        this.rightRenderColumnIndex = right;
        this.bottomRenderRowIndex = bottom;

        return isChanged;
    }

    public int getTotalNbCells() {
        return gridSize.getTotalNbCells();
    }

    public int getTotalNbCellsToRender() {
        // Indices are inclusive at both ends: columns 1 to 3 and rows 0 to 1 give (1 - 0 + 1) * (3
        // - 1 + 1) = 2 * 3 = 6 cells.
        return ((bottomRenderRowIndex - topRenderRowIndex) + 1) * ((rightRenderColumnIndex - leftRenderColumnIndex) + 1);
    }

    public float getNormalizedCellWidth() {
        // Width of one column as a fraction of the page: 4 columns give 0.25. When getNbCols is 0
        // the float division yields infinity rather than throwing.
        return 1f / gridSize.getNbCols();
    }

    public float getNormalizedCellHeight() {
        return 1f / gridSize.getNbRows();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getLeftRenderColumnIndex() {
        return leftRenderColumnIndex;
    }

    public int getRightRenderColumnIndex() {
        return rightRenderColumnIndex;
    }

    public int getTopRenderRowIndex() {
        return topRenderRowIndex;
    }

    public int getBottomRenderRowIndex() {
        return bottomRenderRowIndex;
    }
}
