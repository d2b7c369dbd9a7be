/*
 * Turns the viewer's page-change callback into a React Native event whose payload holds, under the
 * key given at construction, an array of page ids for the newly shown page numbers; the inherited
 * sender delivers it.
 */
package com.belrevik;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import pdfviewer.listener.OnPageChangeListener;
import pdfviewer.view.PdfViewer;

public class ReplicaReaderOnPageChangeListener extends AReplicaReaderEventListener implements OnPageChangeListener {
  //RN callback parameters
  private String rctEventValueKey;

  public ReplicaReaderOnPageChangeListener(String rctEvtName, String rctEventValueKey, PdfViewer pdfViewer) {
    super(rctEvtName, pdfViewer);
    this.rctEventValueKey = rctEventValueKey;
  }

  @Override
  public void onPageChanged(Integer[] newPageNb, int pagesCount) {
    WritableMap payload = Arguments.createMap();

    WritableArray arrayReturned = Arguments.createArray();
    // Each page number is mapped to its page id through the viewer; pagesCount is not used.
    for (int i : newPageNb) {
      arrayReturned.pushDouble(pdfView.getPageId(i));
    }

    payload.putArray(rctEventValueKey, arrayReturned);
    sendEventToReactNative(payload);
  }
}
