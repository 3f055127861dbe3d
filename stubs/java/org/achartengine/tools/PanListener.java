/*
 * Stand-in for the charting library's pan listener (org.achartengine.tools.PanListener), which no
 * registry serves. A small replacement written from the app's calls, not the real library.
 */
package org.achartengine.tools;

/**
 * Told by GraphicalView after a finger drag has moved the visible x window.
 */
public interface PanListener {

	void panApplied();
}
