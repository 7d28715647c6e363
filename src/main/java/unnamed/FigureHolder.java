package unnamed;

import com.mascotcapsule.micro3d.v3.Figure;

import java.io.IOException;

/**
 * A 3D model built from pack data.
 */
public final class FigureHolder
{
	public final Figure figure;

	public FigureHolder(byte[] data) throws IOException
	{
		figure = new Figure(data);
	}
}
