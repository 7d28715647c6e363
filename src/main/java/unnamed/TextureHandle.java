package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * A texture as the game passes it around; a null texture means plain colour. Binding is what
 * Renderer3D.getEffect returns: the drawing effect with the texture bound to it.
 */
public final class TextureHandle
{
	public Texture texture;

	public static final class Binding
	{
		Effect3D effect;
		private TextureHandle texture;

		public final TextureHandle getTexture()
		{
			return texture;
		}

		public final void setTexture(TextureHandle t)
		{
			texture = t;
		}
	}
}
