package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A pack of numbered entries in one resource: an unsigned short count, then per entry an int
 * length and its bytes.
 */
public final class ResourcePack
{
	private final byte[][] entries;

	public ResourcePack(String path) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceFile.read(path)));
		entries = new byte[in.readUnsignedShort()][];
		for(int i = 0; i < entries.length; i++)
		{
			entries[i] = new byte[in.readInt()];
			in.readFully(entries[i]);
		}
	}

	/** Entry i, or null when the pack has none. */
	public final byte[] get(int i)
	{
		return i >= 0 && i < entries.length ? entries[i] : null;
	}
}
