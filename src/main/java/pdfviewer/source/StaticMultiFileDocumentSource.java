/*
 * Multi-file source whose page and preview files are all known when it is built. fromAssets turns
 * asset names into files and passes them to from. from indexes both lists by position and gives
 * each page an id equal to its position.
 */
package pdfviewer.source;

import android.content.Context;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pdfviewer.util.FileUtils;

public class StaticMultiFileDocumentSource extends MultiFileDocumentSource {
    private final SparseArray<File> pageFiles;
    private final SparseArray<File> previewFiles;

    /**
     * Each name, whether page or preview, is turned into a file through FileUtils.fileFromAsset
     * before any source is built.
     */
    public static MultiFileDocumentSource fromAssets(Context context, List<String> pageFileNames, List<String> previewFileNames) throws IOException {
        List<File> pageFiles = new ArrayList<>(pageFileNames.size());
        List<File> previewFiles = new ArrayList<>(previewFileNames.size());
        for (String name : pageFileNames) {
            pageFiles.add(FileUtils.fileFromAsset(context, name));
        }

        for (String name : previewFileNames) {
            previewFiles.add(FileUtils.fileFromAsset(context, name));
        }

        return from(pageFiles, previewFiles);
    }

    public static MultiFileDocumentSource from(List<File> pageFiles, List<File> previewFiles) throws IOException {
        // The page list sets the count. The preview list must have at least that many entries, or
        // previewFiles.get throws IndexOutOfBoundsException, and any extra entries are ignored.
        int pageCount = pageFiles.size();
        SparseArray<File> pageFilesArray = new SparseArray<>(pageCount);
        SparseArray<File> previewFilesArray = new SparseArray<>(pageCount);
        SparseArray<Double> pageIds = new SparseArray<>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            pageFilesArray.put(i, pageFiles.get(i));
            previewFilesArray.put(i, previewFiles.get(i));
            // Ids are the positions as doubles, so page 2 gets 2.0.
            pageIds.put(i, (double) i);
        }
        return new StaticMultiFileDocumentSource(pageCount, pageFilesArray, previewFilesArray, pageIds);
    }

    public StaticMultiFileDocumentSource(int pageCount, SparseArray<File> pageFiles, SparseArray<File> previewFiles,
                                         SparseArray<Double> pageIds) {
        super(pageCount, pageIds);
        this.pageFiles = pageFiles;
        this.previewFiles = previewFiles;
    }

    @Override
    public File getPageFile(int pageNumber) {
        return pageFiles.get(pageNumber);
    }

    @Override
    public File getPagePreviewFile(int pageNumber) {
        return previewFiles.get(pageNumber);
    }
}
