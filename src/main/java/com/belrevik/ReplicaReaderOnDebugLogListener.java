/*
 * Turns each PdfViewer debug log line into a map holding the tag and message under caller-chosen
 * keys, then sends it as this listener's event to the viewer's JS side.
 */
package com.belrevik;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import pdfviewer.listener.OnDebugLogListener;
import pdfviewer.view.PdfViewer;

/**
 * Forwards PdfViewer debug log lines to JS as a tag and a message.
 */
public class ReplicaReaderOnDebugLogListener extends AReplicaReaderEventListener implements OnDebugLogListener {
  //RN callback parameters
  private String tagKey;
  private String messageKey;

  public ReplicaReaderOnDebugLogListener(String rctEvtName, String tagKey, String messageKey, PdfViewer pdfViewer) {
    super(rctEvtName, pdfViewer);
    this.tagKey = tagKey;
    this.messageKey = messageKey;
  }

  @Override
  public void onDebugLog(String tag, String message) {
    // A fresh map per line, since each map is handed to the emitter.
    WritableMap payload = Arguments.createMap();
    payload.putString(tagKey, tag);
    payload.putString(messageKey, message);
    sendEventToReactNative(payload);
  }
}
