/*
 * Generates small test PDFs with PDFBox. create() adds one 300 by 400 point page per label, fills
 * a coloured block on it, writes the label below the block, and saves the document to the given
 * file.
 */
package example;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.File;
import java.io.IOException;

/**
 * Makes small PDFs with PDFBox: each page a coloured block and its label, so a drawn page shows.
 */
public final class SamplePdfs {

    private SamplePdfs() {
    }

    /** Writes a PDF of the given labels, one page each, 300 by 400 points. */
    public static File create(File file, String... pageLabels) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pageLabels.length; i++) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Red and blue cycle with the page index, so neighbouring pages differ: index
                    // 0 gives (0.2, 0.4, 0.8), index 1 gives (0.45, 0.4, 0.55), index 2 gives
                    // (0.7, 0.4, 0.3), and index 3 repeats index 0.
                    content.setNonStrokingColor(0.2f + 0.25f * (i % 3), 0.4f, 0.8f - 0.25f * (i % 3));
                    // PDF coordinates start at the bottom left, so the block spans y 60 to 340 and
                    // leaves a strip below it for the label.
                    content.addRect(30, 60, 240, 280);
                    content.fill();
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 36);
                    content.setNonStrokingColor(0f, 0f, 0f);
                    content.newLineAtOffset(40, 20);
                    content.showText(pageLabels[i]);
                    content.endText();
                }
            }
            // Creates the output directory if needed before saving.
            file.getParentFile().mkdirs();
            document.save(file);
        }
        return file;
    }
}
