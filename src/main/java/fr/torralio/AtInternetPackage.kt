/*
 * Hands React Native one AtInternetModule built from the app context and registers no custom
 * views.
 */
package fr.torralio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class AtInternetPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Arrays.asList gives a fixed-size list, so callers cannot add modules to it.
        return Arrays.asList<NativeModule>(AtInternetModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // An empty list means the package adds no native UI components.
        return emptyList()
    }
}
