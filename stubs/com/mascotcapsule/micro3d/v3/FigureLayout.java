// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3), written for this project from the
// way the game calls it. It draws nothing: a layout only holds the matrix it is given.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	private AffineTrans affineTrans;

	public FigureLayout() {
	}

	public void setAffineTrans(AffineTrans trans) {
		affineTrans = trans;
	}
}
