package com.belrevik;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import pdfviewer.view.PdfViewer;

/**
 * Base for PdfViewer listeners that forward their events to JS as a named event of the view.
 */
public abstract class AReplicaReaderEventListener {
  protected PdfViewer pdfView;
  protected String rctEvtName;

  public AReplicaReaderEventListener(String rctEvtName, PdfViewer pdfViewer) {
    this.rctEvtName = rctEvtName;
    this.pdfView = pdfViewer;
  }

  /**
   * Sends the payload as this listener's event, targeted at the viewer's React tag.
   */
  protected void sendEventToReactNative(WritableMap payload) {
    // The view is created with a ThemedReactContext, which is a ReactContext.
    ReactContext reactContext = (ReactContext) pdfView.getContext();
    // React Native gives the view its React tag as its id, so JS receives the event on the viewer
    // that produced it.
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(pdfView.getId(), rctEvtName, payload);
  }
}
