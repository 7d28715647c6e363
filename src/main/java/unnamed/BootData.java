package unnamed;

import java.io.IOException;

/**
 * Boot resource of the menu: the bytes of /menu.txt, read once at boot and parsed by
 * BaseScreen.load().
 */
public final class BootData
{
	static byte[] data;

	public static void init()
	{
		try
		{
			data = ResourceFile.read("/menu.txt");
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
