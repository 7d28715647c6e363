// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3), written for this project from the
// way the game calls it. It draws nothing: races show what the 2D code draws, with no 3D.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private Graphics target;

	public Graphics3D() {
	}

	public void bind(Graphics g) {
		target = g;
	}

	public void release(Graphics g) {
		target = null;
	}

	public void flush() {
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	/** The texture may be null. */
	public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command, int count, int[] vertices, int[] normals, int[] texCoords, int[] colors) {
	}
}
