// Stand-in for the Sourcepoint consent SDK's PMTab (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.model;

/** The tab a privacy manager opens on. The stand-in shows the same view for every tab. */
public enum PMTab {
    DEFAULT,
    PURPOSES,
    VENDORS
}
