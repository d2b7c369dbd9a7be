package pdfviewer.exception;

/**
 * A page could not be opened or rendered; the cause tells why.
 */
public class PageRenderingException extends Exception {
    private final int page;

    public PageRenderingException(int page, Throwable cause) {
        // Exception(Throwable) also takes the cause's toString() as the message.
        super(cause);
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
