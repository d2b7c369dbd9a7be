package example;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the bridge's part for {@link Arguments}: React Native's native maps cannot load on the JVM,
 * so the maps the code sends to JavaScript are Java-only ones. Registered in robolectric.properties,
 * so it holds on every thread (the viewer sends its debug logs from its rendering thread).
 */
@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    public static WritableMap createMap() {
        // A JavaOnlyMap lives only in Java, so no native library is needed. These are the maps
        // ReactHost's emitter records.
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        // Same for arrays, such as the visibleParts list.
        return new JavaOnlyArray();
    }
}
