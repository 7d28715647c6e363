package unnamed;

import com.mascotcapsule.micro3d.v3.FigureLayout;

/**
 * A view for Renderer3D: the camera transform and the layout that draws through it. Every
 * change of transform also goes into the layout.
 */
public class ViewBase
{
	public final FigureLayout layout = new FigureLayout();
	private MatrixTransform transform = new MatrixTransform();

	public ViewBase()
	{
		layout.setAffineTrans(transform.matrix);
	}

	public final MatrixTransform getTransform()
	{
		return transform;
	}

	public final void setTransform(MatrixTransform t)
	{
		transform = t;
		layout.setAffineTrans(t.matrix);
	}
}
