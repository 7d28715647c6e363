// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3), written for this project from the
// way the game calls it. It draws nothing: a figure only keeps its bytes.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
	private byte[] data;

	public Figure(byte[] data) throws IOException {
		if(data == null) {
			throw new IOException("no figure data");
		}
		this.data = data;
	}
}
