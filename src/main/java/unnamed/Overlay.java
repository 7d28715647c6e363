package unnamed;

/**
 * A single flat quad drawn over the view (the level's sky tint): its colour, blend mode,
 * texture and 12 vertex coordinates. The points are the quad ChaseCamera.follow keeps just in
 * front of the eye, so the tint covers the whole view.
 */
public final class Overlay
{
	/** Written by ChaseCamera.follow each frame; shared by every overlay. */
	static final int[] VIEW_QUAD = new int[12];

	public int color;
	public boolean blended;
	public TextureHandle texture;
	public int[] points = VIEW_QUAD;
}
