package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loaded resources by id (images, data files, packs) and the figures and textures built from the
 * model pack. Pack 0 holds figures 0-8 (karts 0-4, gate, guide arrow, prop, scenery) in entries
 * 0-8 and primitive sets 0-6 (effects, terrain 1-3, road 4-6) in entries 9-15.
 */
public final class Assets
{
	private static final int FIGURES = 9;
	private static final int TEXTURES = 7;

	public static Image[] images;
	public static ResourceFile[] files;
	public static ResourcePack[] packs;
	private static FigureHolder[] figures;
	private static PrimitiveSet[] textures;
	private static int stage;

	public static final void init()
	{
		images = new Image[Resources.imagePaths.length];
		files = new ResourceFile[Resources.filePaths.length];
		packs = new ResourcePack[Resources.packPaths.length];
		figures = new FigureHolder[FIGURES];
		textures = new PrimitiveSet[TEXTURES];
	}

	/** Image id, loaded on first use; null when it has no path or fails to load. */
	public static final Image getImage(int id)
	{
		if(images[id] == null && Resources.imagePaths[id] != null)
		{
			try
			{
				images[id] = Image.createImage(Resources.imagePaths[id]);
			}
			catch(Exception e)
			{
			}
		}
		return images[id];
	}

	/** Loads the image of path src into slot (the sky themes share slots 15 and 16). */
	public static final void loadInto(int src, int slot) throws IOException
	{
		images[slot] = Image.createImage(Resources.imagePaths[src]);
	}

	public static final void unload(int id)
	{
		images[id] = null;
	}

	/** Notes the loading stage reached; GameCanvas reports stage 4 (packs). */
	public static final void reportProgress(int stage, int step, int item)
	{
		Assets.stage = stage;
	}

	/** Loading progress in percent: the share of listed resources loaded, at least 20 per stage. */
	public static final int getProgress()
	{
		int total = 0, done = 0;
		Object[][] lists = { images, files, packs };
		String[][] paths = { Resources.imagePaths, Resources.filePaths, Resources.packPaths };
		for(int k = 0; k < 3; k++)
			for(int i = 0; i < paths[k].length; i++)
				if(paths[k][i] != null)
				{
					total++;
					if(lists[k][i] != null)
						done++;
				}
		return Math.max(stage * 20, total > 0 ? done * 100 / total : 0);
	}

	/** Builds the figures and the textures of theme group ahead of use; repeat calls do nothing. */
	public static final void preload(int group) throws Exception
	{
		for(int i = 0; i < FIGURES; i++)
			if(getFigure(i) == null)
				throw new IOException("figure " + i);
		if(getPrimitiveSet(0) == null || getPrimitiveSet(1 + group) == null || getPrimitiveSet(4 + group) == null)
			throw new IOException("textures " + group);
	}

	public static final FigureHolder getFigure(int id)
	{
		if(id < 0 || id >= FIGURES)
			return null;
		if(figures[id] == null)
		{
			try
			{
				figures[id] = new FigureHolder(pack().get(id));
			}
			catch(Exception e)
			{
			}
		}
		return figures[id];
	}

	public static final PrimitiveSet getPrimitiveSet(int id)
	{
		if(id < 0 || id >= TEXTURES)
			return null;
		if(textures[id] == null)
		{
			try
			{
				textures[id] = new PrimitiveSet(pack().get(FIGURES + id));
			}
			catch(Exception e)
			{
			}
		}
		return textures[id];
	}

	private static ResourcePack pack() throws IOException
	{
		if(packs[0] == null)
			packs[0] = new ResourcePack(Resources.packPaths[0]);
		return packs[0];
	}

	/** Component k (u, v, width, height) of rectangle region in coordinate file table (shorts). */
	public static final int getCoord(int table, int region, int k)
	{
		if(files[table] == null)
		{
			try
			{
				files[table] = new ResourceFile(Resources.filePaths[table]);
			}
			catch(IOException e)
			{
				return 0;
			}
		}
		byte[] d = files[table].data;
		int o = (region * 4 + k) * 2;
		return (short)((d[o] << 8) | (d[o + 1] & 255));
	}
}
