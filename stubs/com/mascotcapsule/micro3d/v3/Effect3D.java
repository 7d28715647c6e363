// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3), written for this project from the
// way the game calls it. It draws nothing: an effect only holds what it is given.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	private Light light;
	private boolean transparency;

	public Effect3D() {
	}

	/** The light may be null (no lighting). */
	public void setLight(Light light) {
		this.light = light;
	}

	public void setTransparency(boolean transparency) {
		this.transparency = transparency;
	}
}
