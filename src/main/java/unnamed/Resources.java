package unnamed;

/**
 * Resource paths by id: images for Assets.images, data files loaded at boot into Assets.files
 * (0 levels, 1 texture coordinates, 2-4 tracks) and model packs. Null entries are skipped.
 */
public final class Resources
{
	public static String[] imagePaths = new String[29];
	public static String[] filePaths =
	{
		"/levels.dat", "/coords.bin", "/track0.dat", "/track1.dat", "/track2.dat",
	};
	public static String[] packPaths = { "/models.pak" };

	static
	{
		// 8-10, 14, 24 and 25 are not drawn by this game
		for(int i = 0; i < imagePaths.length; i++)
			if(i < 8 || i > 10 && i != 14 && i != 24 && i != 25)
				imagePaths[i] = "/i" + i + ".png";
	}
}
