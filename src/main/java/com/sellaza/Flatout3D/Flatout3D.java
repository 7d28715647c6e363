/*
 * A MIDlet entry point that shows a GameCanvas and later hands the display to a GameLoop. The
 * first startApp builds the canvas, gives it to Engine.init and makes it current, while later
 * calls only re-activate it. pauseApp and destroyApp both pause the canvas. startGameLoop runs the
 * loop on its own thread when Engine.canContinue allows, and otherwise ends the MIDlet.
 */
package com.sellaza.Flatout3D;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameLoop;
import unnamed.Engine;

public class Flatout3D extends MIDlet{
	public static Flatout3D instance;
	private GameCanvas canvas;
	private GameLoop loop;

	public void startApp() {
		// A null instance marks the first start, since startApp runs again after each resume.
		if(instance == null) {
			instance = this;
			canvas = new GameCanvas();
			Engine.init(this, canvas);
			System.gc();
			canvas.activate();
			Display d = Display.getDisplay(this);
			d.setCurrent(canvas);
		} else {
			System.gc();
			canvas.activate();
		}
	}

	public void pauseApp() {
		if(canvas != null) {
			canvas.pause();
		}
	}
	
	public void destroyApp(boolean unconditional) {
	pauseApp();
	}

	
	public final void startGameLoop() {
		if(Engine.canContinue()) {
			Display d = Display.getDisplay(this);
			d.setCurrent(null);
			loop = new GameLoop(this, null, canvas);
			// start the loop's worker thread once, at low priority
			if(loop.thread == null) {
				loop.thread = new Thread(loop);
				loop.thread.setPriority(Thread.MIN_PRIORITY);
				loop.thread.start();
			}
			d.setCurrent(loop);
			Engine.cache = null;
		} else {
			notifyDestroyed();
		}
	}
}
