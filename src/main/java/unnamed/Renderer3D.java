/*
 * A static front end to the MascotCapsule micro3d Graphics3D. init creates the Graphics3D, the
 * Effect3D and the shared buffers. Draws go through a Graphics3D bound to an lcdui Graphics
 * between bindGraphics and releaseGraphics. setCamera provides the FigureLayout and transform that
 * every draw uses, while setTransparent and setLight change the shared Effect3D. Track code writes
 * terrain vertices and wave texture rows into the shared buffers through writeQuadVertices,
 * fillWaveRow and copyWaveRow, and renderWave then draws them in one call.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

public final class Renderer3D{
	/**
	 * A one-entry colour array passed to every primitive draw. The single-colour path sets it and
	 * puts it back to 0 afterwards.
	 */
	private static final int[] commandColor = {0};
	private static final int[] zeroTriple = {0, 0, 0};
	private static final int[] defaultTexCoords = {0, 0, 0};
	private static final AffineTrans scratchTransform = new AffineTrans();
	private static Graphics3D graphics3D;
	private static FigureLayout figureLayout;
	private static Effect3D effect;
	private static ViewBase camera;
	private static LightSource light;
	private static int[] vertexBuffer;
	private static int[] texCoordBuffer;
	private static int[] shadeBuffer;

	static {
		new Vec3();
	}
	
	public static void init() {
		graphics3D = new Graphics3D();
		effect = new Effect3D();
		// 2400 ints hold 200 quads of 12 ints each, as written by writeQuadVertices.
		vertexBuffer = new int[2400];
		shadeBuffer = new int[2400];
		// 200 rows of Track.sampleCount texture coordinate entries each.
		texCoordBuffer = new int[200 * Track.sampleCount];
	}
	
	public static final void bindGraphics(Graphics g) {
		graphics3D.bind(g);
	}
	
	public static final void setTransparent(boolean flag) {
		effect.setTransparency(flag);
	}
	
	private static final TextureHandle.Binding binding = new TextureHandle.Binding();

	/** The drawing effect with the texture bound to it. */
	public static final TextureHandle.Binding getEffect() {
		// The same Binding object is returned on every call, with its effect refreshed.
		binding.effect = effect;
		return binding;
	}

	/** Makes the binding's effect the one later draws use. */
	public static final void applyEffect(TextureHandle.Binding b) {
		effect = b.effect;
	}

	public static final void setCamera(ViewBase cam) {
		figureLayout = cam.layout;
		camera = cam;
	}
	
	public static final ViewBase getCamera() {
		return camera;
	}
	
	public static final void setLight(LightSource light) {
		// A null light clears the light on the effect.
		effect.setLight(light != null ? light.light : null);
		Renderer3D.light = light;
	}
	
	public static final LightSource getLight() {
		return light;
	}
	
	public static final void renderFigure(int figId, MatrixTransform trans) {
		FigureHolder fig = Assets.getFigure(figId);
		if(trans == null) {
			// With no transform, the figure is drawn with the camera layout unchanged.
			graphics3D.renderFigure(fig.figure, 0, 0, figureLayout, effect);
		} else {
			AffineTrans camMatrix = camera.getTransform().matrix;
			AffineTrans tmp = scratchTransform;
			// The camera matrix is multiplied by the model matrix. The layout is then set back to
			// the camera matrix so that later draws are not offset.
			tmp.set(camMatrix);
			tmp.mul(trans.matrix);
			figureLayout.setAffineTrans(tmp);
			graphics3D.renderFigure(fig.figure, 0, 0, figureLayout, effect);
			figureLayout.setAffineTrans(camMatrix);
		}
	}
	
	public static final void renderSprite(int x, int[] coords, int texId, int[] uvs, int tag) {
		// The tag is OR'ed into fixed command bits, and one primitive is drawn using the texture
		// of set texId.
		int flags = 0x5001000 | tag;
		PrimitiveSet bg = Assets.getPrimitiveSet(texId);
		graphics3D.renderPrimitives(bg.texture, 0, 0, figureLayout, effect, flags, 1, coords, zeroTriple, uvs, commandColor);
	}
	
	public static final void renderPrimitives(int count, int[] vertices, int[] normals, int[] texCoords, int texId, int tag, MatrixTransform trans, int color) {
		MatrixTransform oldCam = camera.getTransform();
		if(trans != null) {
			// A new transform is made for each call that has trans. The old camera transform is
			// restored after drawing.
			MatrixTransform custom = new MatrixTransform();
			custom.copyFrom(oldCam);
			custom.multiply(trans);
			camera.setTransform(custom);
		}
		int normalFlags = 0;
		if(normals != null) {
			// Normals are either one per vertex coordinate (same length) or a quarter of that
			// length; any other length sets no normal flag.
			if(normals.length == vertices.length) {
				// For example, 72 vertex ints with 72 normal ints give 768, and 72 with 18 give
				// 512.
				normalFlags = 768;
			} else if(normals.length == vertices.length >> 2) {
				normalFlags = 512;
			}
		}
		// The texture flag is set only when texCoords are given. Otherwise the zero-filled
		// defaults are passed with flag 0.
		int texFlags = 12288;
		if(texCoords == null) {
			texFlags = 0;
		}
		int baseFlags = 0x4000000 | tag | texFlags | normalFlags;
		// color != -1 draws a single primitive in that one colour
		if(color != -1) {
			int colorFlags = 0x4000400 | tag;
			PrimitiveSet prim = Assets.getPrimitiveSet(texId);
			commandColor[0] = color;
			graphics3D.renderPrimitives(prim.texture, 0, 0, figureLayout, effect, colorFlags, 1, vertices, zeroTriple, defaultTexCoords, commandColor);
			commandColor[0] = 0;
		} else {
			PrimitiveSet prim = Assets.getPrimitiveSet(texId);
			// Missing normals or texture coordinates are replaced by the zero-filled defaults.
			graphics3D.renderPrimitives(prim != null ? prim.texture : null, 0, 0, figureLayout, effect, baseFlags, count, vertices, normals != null ? normals : zeroTriple, texCoords != null ? texCoords : defaultTexCoords, commandColor);
		}
		if(trans != null) {
			camera.setTransform(oldCam);
		}
	}
	
	public static final void flush() {
		graphics3D.flush();
	}
	
	public static final void releaseGraphics(Graphics g) {
		graphics3D.release(g);
	}
	
	public static void renderWave(Track track, MatrixTransform trans, int texId) {
		// shadeBuffer and vertexBuffer are both 2400 ints, so shadeBuffer takes the same-length
		// normal branch.
		Renderer3D.renderPrimitives(track.getPrimitiveCount(), vertexBuffer, shadeBuffer, texCoordBuffer, texId, 0, trans, -1);
	}
	
	public static final int writeQuadVertices(int ignored, int index, int x, int z, int idx00, int idx10, int idx11, int idx01, byte[] heights) {
		int[] vb = vertexBuffer;
		vb[index++] = x;
		// Heights are read as unsigned bytes times 64, so 255 becomes 16320. The corners run
		// (x,z), (x+2048,z), (x+2048,z+2048), (x,z+2048).
		vb[index++] = (heights[idx00] & 255) << 6;
		vb[index++] = z;
		vb[index++] = x + 2048;
		vb[index++] = (heights[idx10] & 255) << 6;
		vb[index++] = z;
		vb[index++] = x + 2048;
		vb[index++] = (heights[idx11] & 255) << 6;
		vb[index++] = z + 2048;
		vb[index++] = x;
		vb[index++] = (heights[idx01] & 255) << 6;
		vb[index++] = z + 2048;
		return index;
	}
	
	public static final void fillWaveRow(int ignored, int rowOffset, int[] sourceBuffer, int phaseIndex, int freqIndex, int colOffset, int column) {
		int[] cb = texCoordBuffer;
		// Each entry is sourceBuffer[phaseIndex + freqIndex] plus 0–7 times
		// waveTable[column][freqIndex]. freqIndex wraps to 0 at sampleCount, so reading continues
		// from the start of the table row.
		for(int i = 0; i < Track.sampleCount; ++i) {
			int idx = rowOffset;
			cb[idx + i] = sourceBuffer[phaseIndex + freqIndex];
			int rand = Track.random.nextInt() & 7;
			cb[idx + i] += rand * Track.waveTable[column][freqIndex];
			freqIndex++;
			if(freqIndex == Track.sampleCount) {
				freqIndex = 0;
			}
		}
	}
	
	public static final void copyWaveRow(int ignored, int rowIndex, int[] waveRow, int sourceOffset) {
		// Copies one row of sampleCount ints. rowIndex is the destination int offset in
		// texCoordBuffer, and sourceOffset is the start in waveRow.
		System.arraycopy(waveRow, sourceOffset, texCoordBuffer, rowIndex, Track.sampleCount);
	}
}
