// Stand-in for the Sourcepoint consent SDK's MessageStructure (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.core.nativemessage;

/** Content of a native message. The stand-in never sends native messages. */
public class MessageStructure {
}
