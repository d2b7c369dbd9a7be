package com.belrevik;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * React Native package that registers only the RCTReplicaReader view manager and no native
 * modules.
 */
public class ReplicaReaderPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // An empty list rather than null, so hosts can iterate it without a check.
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // A new manager on each call, built on the context it is given.
    return Collections.singletonList(new RCTReplicaReaderManager(reactContext));
  }
}
