package pdfviewer.view.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder that represent a page of the pdf
 */
public final class PdfPageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds a single page view or a dual page view.
     */
    public PdfPageViewHolder(View itemView) {
        super(itemView);
    }
}
