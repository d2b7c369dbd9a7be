package com.belrevik;

import android.graphics.PointF;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import pdfviewer.listener.OnPageTapListener;
import pdfviewer.view.PdfViewer;

/**
 * Forwards page taps to JS as the publication page id and the tap point normalized to the page.
 */
public class ReplicaReaderOnTapListener extends AReplicaReaderEventListener implements OnPageTapListener {
  //RN callback parameters
  private String pageIdKey;
  private String xKey;
  private String yKey;

  public ReplicaReaderOnTapListener(String rctEvtName, String pageIdKey, String xKey, String yKey, PdfViewer pdfViewer) {
    super(rctEvtName, pdfViewer);
    this.pageIdKey = pageIdKey;
    this.xKey = xKey;
    this.yKey = yKey;
  }

  @Override
  public void onPageTapped(int page, PointF point) {
    WritableMap payload = Arguments.createMap();
    // The viewer's page index is turned into the publication's page id, the id JS knows the page
    // by.
    payload.putDouble(pageIdKey, pdfView.getPageId(page));
    // Normalized to the page, so a tap in the page's centre sends 0.5 for both x and y.
    payload.putDouble(xKey, point.x);
    payload.putDouble(yKey, point.y);
    sendEventToReactNative(payload);
  }
}
