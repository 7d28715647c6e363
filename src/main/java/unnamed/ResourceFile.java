package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A whole resource file held as bytes.
 */
public final class ResourceFile
{
	public final byte[] data;

	public ResourceFile(String path) throws IOException
	{
		data = read(path);
	}

	/** Reads resource path completely; throws when it does not exist. */
	public static final byte[] read(String path) throws IOException
	{
		InputStream in = ResourceFile.class.getResourceAsStream(path);
		if(in == null)
			throw new IOException(path);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
}
