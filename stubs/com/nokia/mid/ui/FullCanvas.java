/*
 * Stand-in for FullCanvas of the Nokia UI API, which no package registry serves. It is a Canvas in
 * full-screen mode: the game draws the whole screen and gets the soft keys as plain key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here; Nokia's FullCanvas throws IllegalStateException from
 * addCommand and setCommandListener.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
