package unnamed;

import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;

/**
 * A texture for primitives (effects, terrain, road) built from pack data.
 */
public final class PrimitiveSet
{
	public final Texture texture;

	public PrimitiveSet(byte[] data) throws IOException
	{
		texture = new Texture(data, false);
	}
}
