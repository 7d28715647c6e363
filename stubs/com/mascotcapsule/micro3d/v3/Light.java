// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3), written for this project from the
// way the game calls it. It draws nothing: a light only holds what it is given.
package com.mascotcapsule.micro3d.v3;

public class Light {
	private Vector3D direction;
	private int directionalIntensity;
	private int ambientIntensity;

	public Light(Vector3D direction, int directionalIntensity, int ambientIntensity) {
		this.direction = direction;
		this.directionalIntensity = directionalIntensity;
		this.ambientIntensity = ambientIntensity;
	}

	public void setAmbientIntensity(int intensity) {
		ambientIntensity = intensity;
	}
}
