package fr.torralio

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Native module registered under the JS name "AtInternet".
 */
class AtInternetModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds the module by this name, so renaming NAME breaks its lookups.
     */
    override fun getName(): String = NAME

    companion object {
        const val NAME = "AtInternet"
    }
}
