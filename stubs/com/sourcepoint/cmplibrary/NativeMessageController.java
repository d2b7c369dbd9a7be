// Stand-in for the Sourcepoint consent SDK's NativeMessageController (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary;

/** Controller handed along with a native message. The stand-in never sends native messages. */
public interface NativeMessageController {
}
