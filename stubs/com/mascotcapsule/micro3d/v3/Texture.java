// Stand-in for the phone's 3D API (com.mascotcapsule.micro3d.v3), written for this project from the
// way the game calls it. It draws nothing: a texture only keeps its bytes.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
	private byte[] data;
	private boolean forModel;

	public Texture(byte[] data, boolean forModel) throws IOException {
		if(data == null) {
			throw new IOException("no texture data");
		}
		this.data = data;
		this.forModel = forModel;
	}
}
