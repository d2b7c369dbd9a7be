/*
 * Rebuilds each VisibleAreaChangedEvent as bridge maps and sends it through the base class. On the
 * way, the viewer's pdf page indexes are turned into publication page ids.
 */
package com.belrevik;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import pdfviewer.listener.OnVisibleAreaChangeListener;
import pdfviewer.listener.VisibleAreaChangedEvent;
import pdfviewer.view.PdfViewer;

/**
 * Forwards visible area changes to JS. The payload is
 * {@code {visibleParts: [{publicationPageId, visibleAreaPercentage, viewContainsPagePercentage}]}},
 * one element per visible page, with both percentages from 0 to 1.
 */
public class ReplicaReaderOnPercentageInViewChangedListener extends AReplicaReaderEventListener implements OnVisibleAreaChangeListener {
  private static final String visiblePartsKey = "visibleParts";
  private static final String pageIdKey = "publicationPageId";
  private static final String visibleAreaPercentageKey = "visibleAreaPercentage";
  private static final String viewContainsPagePercentageKey = "viewContainsPagePercentage";

  public ReplicaReaderOnPercentageInViewChangedListener(String rctEvtName, PdfViewer pdfViewer) {
    super(rctEvtName, pdfViewer);
  }

  @Override
  public void onVisibleAreaChanged(VisibleAreaChangedEvent event) {
    WritableArray visibleParts = Arguments.createArray();
    // Every part is sent, in the event's order, whether or not isVisible() holds for it.
    for (VisibleAreaChangedEvent.VisiblePart part : event.getVisibleParts()) {
      WritableMap partMap = Arguments.createMap();
      // The part knows only the viewer's pdf page index; getPageId translates it to the
      // publication page id, stored as a double.
      partMap.putDouble(pageIdKey, pdfView.getPageId(part.getPdfPageIndex()));
      partMap.putDouble(visibleAreaPercentageKey, part.getVisibleAreaPercentage());
      partMap.putDouble(viewContainsPagePercentageKey, part.getViewContainsPagePercentage());
      visibleParts.pushMap(partMap);
    }

    // An event with no parts still sends a payload, with an empty array.
    WritableMap payload = Arguments.createMap();
    payload.putArray(visiblePartsKey, visibleParts);
    sendEventToReactNative(payload);
  }
}
