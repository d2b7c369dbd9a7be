// Stand-in for PdfiumAndroid's PdfDocument class. The stand-in PdfiumCore renders through Apache
// PDFBox because the native Pdfium renderer does not load on the JVM.
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * An open document, created by PdfiumCore.newDocument and released by PdfiumCore.closeDocument.
 */
public class PdfDocument {
    private final PDDocument document;

    PdfDocument(PDDocument document) {
        this.document = document;
    }

    /**
     * The loaded PDFBox document. It is not thread-safe; callers synchronize on this PdfDocument.
     */
    PDDocument getDocument() {
        return document;
    }
}
