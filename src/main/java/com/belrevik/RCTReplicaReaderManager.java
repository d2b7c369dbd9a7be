package com.belrevik;

import android.util.SparseArray;
import android.view.View;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import pdfviewer.source.ProgressiveDocumentSource;
import pdfviewer.source.StaticMultiFileDocumentSource;
import pdfviewer.view.PdfViewer;

/**
 * React Native view manager for PdfViewer. One instance holds the publication state below for the
 * view that loaded that publication last.
 */
public class RCTReplicaReaderManager extends ViewGroupManager<PdfViewer> {
  public static final String REACT_CLASS = "RCTReplicaReader";

  private static final String onPageChangedEvtName = "onActivePageChanged";
  private static final String onTapEvtName = "onClick";
  private static final String onDebugLogEvtName = "onDebugLog";
  private static final String onPercentageInViewChangedEvtName = "onPercentageInViewChanged";

  private static final String onPageChangeResultValueKeyName = "publicationPageIds";
  private static final String onTapPageIdKeyName = "publicationPageId";
  private static final String onTapXCoordKeyName = "x";
  private static final String onTapYCoordKeyName = "y";
  private static final String onDebugLogValueMessageKeyName = "message";
  private static final String onDebugLogValueTagKeyName = "tag";

  private static final String pageIdKey = "publicationPageId";
  private static final String pagePdfPathKey = "pdfPath";
  private static final String pagePreviewImgPathKey = "imagePath";
  private static final String pageEnrichmentsKey = "enrichmentCoordinates";
  private static final String pageNbKey = "pageNumber";
  private static final String publicationIdKey = "id";
  private static final String publicationPagesKey = "pages";

  //Publication management

  //Set as null
  //-When initialized
  //-When dropped (unregistered)
  //Set when creating the progressiveDocumentSource instance
  private ProgressiveDocumentSource currProgressivePublication = null;

  //Set as true when a publication with all available pages is loaded
  //Set as false at the same time as currPublicationId
  private boolean loadedFullPublication = false;

  //Set as null
  //-When initialized
  //-When dropped (unregistered)
  //Set when a publication with a different id is received
  private Integer currPublicationId = null;

  //Set at the same time as currPublicationId: the view that shows that publication
  private PdfViewer currPdfViewer = null;

  private final Map<PdfViewer, LifecycleEventListener> lifecycleEventListeners = new HashMap<>();

  ReactApplicationContext mCallerContext;

  public RCTReplicaReaderManager(ReactApplicationContext reactContext) {
    mCallerContext = reactContext;
  }

  /**
   * Creates a document with one slot per page, where only ids are known up front; page files are
   * attached later through onPageAvailable.
   */
  private static ProgressiveDocumentSource getProgressiveDocumentSource(ReadableArray publicationPagesArray) {
    final int pageCount = publicationPagesArray.size();
    final SparseArray<Double> pageIds = new SparseArray<>(pageCount);
    for (int i = 0; i < pageCount; i++) {
      final ReadableMap pageObject = publicationPagesArray.getMap(i);

      if (pageObject == null) {
        throw new IllegalArgumentException("Empty page source");
      }

      // The id is read as a double, matching the JS number type, and is keyed by array index, so
      // page index i is always array position i.
      pageIds.put(i, pageObject.getDouble(pageIdKey));
    }

    return new ProgressiveDocumentSource(pageCount, pageIds);
  }

  private static StaticMultiFileDocumentSource getStaticFullPublication(ReadableArray publicationPagesArray) throws IllegalArgumentException {
    final int pageCount = publicationPagesArray.size();
    final SparseArray<File> pdfFiles = new SparseArray<>(pageCount);
    final SparseArray<File> previewImgFiles = new SparseArray<>(pageCount);
    final SparseArray<Double> pageIds = new SparseArray<>(pageCount);

    for (int i = 0; i < pageCount; i++) {
      //Construct file from pdf path
      //Construct file from preview image path
      final ReadableMap pageObject = publicationPagesArray.getMap(i);
      final String pdfPath = pageObject.getString(pagePdfPathKey);
      final String previewImgPath = pageObject.getString(pagePreviewImgPathKey);

      // An empty preview image path is allowed, but an empty PDF path is not; the resulting
      // IllegalArgumentException makes setPublication fall back to progressive loading.
      if (pdfPath == null || previewImgPath == null || pdfPath.isEmpty() ) {
        throw new IllegalArgumentException("Empty page source");
      }

      pdfFiles.put(i, new File(pdfPath));
      // An empty preview image path gives no preview file, so the page is drawn from its PDF.
      previewImgFiles.put(i, previewImgPath.isEmpty() ? null : new File(previewImgPath));

      pageIds.put(i, pageObject.getDouble(pageIdKey));
    }

    return new StaticMultiFileDocumentSource(pageCount, pdfFiles, previewImgFiles, pageIds);
  }

  /**
   * Returns true for an empty page list, so an empty publication takes the static-load path.
   */
  private static boolean allPagesAvailable(ReadableArray pagesList) {
    final int pageCount = pagesList.size();
    for (int i = 0; i < pageCount; i++) {
      if (!isPageAvailable(pagesList.getMap(i)) ) {
          return false;
      }
    }

    return true;
  }

  private static boolean isPageAvailable(ReadableMap pageObject) {
	    final String pdfPath = pageObject.getString(pagePdfPathKey);

	    if (pdfPath == null || pdfPath.isEmpty()) {
	        return false;
	    }

	    return true;
	  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return MapBuilder.<String, Object>builder()
      .put(onPageChangedEvtName, MapBuilder.of("registrationName", onPageChangedEvtName))
      .put(onTapEvtName, MapBuilder.of("registrationName", onTapEvtName))
      .put(onDebugLogEvtName, MapBuilder.of("registrationName", onDebugLogEvtName))
      .put(onPercentageInViewChangedEvtName, MapBuilder.of("registrationName", onPercentageInViewChangedEvtName))
      .build();
  }

  @Override
  protected PdfViewer createViewInstance(ThemedReactContext reactContext) {
    PdfViewer pdfViewer = new PdfViewer(reactContext);

    registerEventListeners(pdfViewer);

    // Kept per view, so onDropViewInstance removes that view's listener.
    LifecycleEventListener lifecycleEventListener = new LifecycleEventListener() {
      @Override
      public void onHostResume() {
        RCTReplicaReaderManager.refreshViewChildrenLayout(pdfViewer);
      }

      @Override
      public void onHostPause() {
      }

      @Override
      public void onHostDestroy() {
      }
    };
    lifecycleEventListeners.put(pdfViewer, lifecycleEventListener);
    reactContext.addLifecycleEventListener(lifecycleEventListener);

    return pdfViewer;
  }

  @Override
  public boolean needsCustomLayoutForChildren() {
    return true;
  }

  @Override
  public void onDropViewInstance(PdfViewer pdfViewer) {
    super.onDropViewInstance(pdfViewer);
    // Dropping any view clears the shared publication state, so the next publication prop always
    // reloads.
    resetPublicationManagementVariables();

    UIManagerHelper.getReactContext(pdfViewer).removeLifecycleEventListener(lifecycleEventListeners.remove(pdfViewer));
  }

  @ReactProp(name = "publication")
  public void setPublication(PdfViewer pdfViewer, ReadableMap publication) {
    final Integer publicationId = publication.getInt(publicationIdKey);
    final ReadableArray publicationPagesArray = publication.getArray(publicationPagesKey);

	// Same id and view means the JS side resent the publication, usually with more pages
	// downloaded, so only newly available pages are attached instead of reloading.
	if (currPublicationId != null && currPublicationId.equals(publicationId) && currPdfViewer == pdfViewer) {
      //Don't do anything if we have already loaded this fully
      if (loadedFullPublication) {
        return;
      }

      //Same id but not completely loaded yet
      //In this case we have already defined and loaded a progressive document
      loadAvailableProgressivePages(publicationPagesArray);

      return;
    }

	  //Reaching here means a different publication was received
	  //Reset the entire doc
	  resetPublicationManagementVariables();

	  //Set the publication ID
	  currPublicationId = publicationId;
	  currPdfViewer = pdfViewer;

	  // Static loading is tried only when every page has a PDF path; otherwise pages are filled in
	  // progressively as they arrive.
	  if (allPagesAvailable(publicationPagesArray)) {
		  try {
			  pdfViewer.load(getStaticFullPublication(publicationPagesArray));

			  // Set only after load returns, so a failed static load leaves it false and later
			  // updates go down the progressive path.
			  loadedFullPublication = true;
		  } catch (IllegalArgumentException e) {
			  //The full doc could not be loaded, use progressive instead
			  currProgressivePublication = getProgressiveDocumentSource(publicationPagesArray);
			  pdfViewer.load(currProgressivePublication);

			  loadAvailableProgressivePages(publicationPagesArray);
		  }
	  } else {
		  currProgressivePublication = getProgressiveDocumentSource(publicationPagesArray);
		  pdfViewer.load(currProgressivePublication);

		  loadAvailableProgressivePages(publicationPagesArray);
	  }

	  // As for the other props: React Native does not lay out this view's children itself.
	  refreshViewChildrenLayout(pdfViewer);
  }

  @ReactProp(name = "dualPageMode", defaultBoolean = false)
  public void setDualPageMode(PdfViewer pdfViewer, boolean dualPageMode) {
    pdfViewer.setDualPageMode(dualPageMode);
    refreshViewChildrenLayout(pdfViewer);
  }

  @ReactProp(name = "initialPage", defaultInt = 0)
  public void setInitialPage(PdfViewer pdfViewer, int page) {
    pdfViewer.jumpTo(page, false);
    refreshViewChildrenLayout(pdfViewer);
  }

  @ReactProp(name = "pagePlaceholderPath")
  public void setPagePlaceholderPath(PdfViewer pdfViewer, String placeholderPath) {
    pdfViewer.setPlaceholderAbsoluteFilePath(placeholderPath);
    refreshViewChildrenLayout(pdfViewer);
  }

  @ReactProp(name = "showDebugOutlines")
  public void setShowDebugOutlines(PdfViewer pdfViewer, boolean showDebugOutlines) {
    pdfViewer.setShowDebugOutlines(showDebugOutlines);
    refreshViewChildrenLayout(pdfViewer);
  }

  @ReactProp(name = "showNormalizedGridDebugOutlines")
  public void setShowNormalizedGridDebugOutlines(PdfViewer pdfViewer, boolean showNormalizedGridDebugOutlines) {
    pdfViewer.setShowNormalizedGridDebugOutlines(showNormalizedGridDebugOutlines);
    refreshViewChildrenLayout(pdfViewer);
  }

  private void loadAvailableProgressivePages(ReadableArray pagesList) {
    final int pageCount = pagesList.size();

    for (int i = 0; i < pageCount; i++) {
    	final ReadableMap pageMap = pagesList.getMap(i);

    	// containsPage prevents attaching the same page twice when the prop is resent with pages
    	// that were already loaded.
    	if (isPageAvailable(pageMap) && !currProgressivePublication.containsPage(i)) {
		      currProgressivePublication.onPageAvailable(i, new File(pageMap.getString(pagePdfPathKey)));
		  }
	  }
  }

  private void resetPublicationManagementVariables() {
    loadedFullPublication = false;
    currPublicationId = null;
    currProgressivePublication = null;
    currPdfViewer = null;
  }

  private void registerEventListeners(PdfViewer pdfViewer) {
    ReplicaReaderOnPageChangeListener onPageChangeListener = new ReplicaReaderOnPageChangeListener(
      onPageChangedEvtName,
      onPageChangeResultValueKeyName,
      pdfViewer
    );

    pdfViewer.callbacks.setOnPageChange(onPageChangeListener);

    ReplicaReaderOnTapListener onTapListener = new ReplicaReaderOnTapListener(
      onTapEvtName,
      onTapPageIdKeyName,
      onTapXCoordKeyName,
      onTapYCoordKeyName,
      pdfViewer
    );

    pdfViewer.callbacks.setOnPageTap(onTapListener);

    ReplicaReaderOnPercentageInViewChangedListener onPercentageInViewChangedListener = new ReplicaReaderOnPercentageInViewChangedListener(onPercentageInViewChangedEvtName, pdfViewer);

    pdfViewer.callbacks.setOnVisibleAreaChangeListener(onPercentageInViewChangedListener);

    ReplicaReaderOnDebugLogListener onDebugLogListener = new ReplicaReaderOnDebugLogListener(
      onDebugLogEvtName,
      onDebugLogValueTagKeyName,
      onDebugLogValueMessageKeyName,
      pdfViewer
    );

    pdfViewer.callbacks.setOnDebugLogListener(onDebugLogListener);
  }

  // Re-measure and re-layout the view with its current size and position
  private static void refreshViewChildrenLayout(View view) {
    // Posted so it runs after the current prop updates; the view is measured at its existing size
    // because React Native does not lay out children of this native view.
    view.post(new Runnable() {
      @Override
      public void run() {
        view.measure(
          View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY)
        );
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
      }
    });
  }
}
