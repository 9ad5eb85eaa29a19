/*
 * Stand-in for DirectGraphics of the Nokia UI API, which no package registry serves: only the
 * image drawing that the game calls, with an optional horizontal mirror.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only drawImage and FLIP_HORIZONTAL; Nokia's interface also has rotations, a vertical
 * flip and pixel and polygon methods.
 */
public interface DirectGraphics {

	int FLIP_HORIZONTAL = 1;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
