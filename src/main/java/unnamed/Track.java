package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The track: a wrapping height map of 2048-unit cells with a tile per cell, a closed road, the
 * gates, start grid and props the race reads, and scenery trees (figure 8). The instance holds
 * the map; the road and scenery are static because the game draws and shifts them statically.
 * Terrain goes out in batches of up to 200 quads through Renderer3D's wave buffers; water tiles
 * shimmer through the wave table.
 * <p>
 * File (big-endian): theme u8, mapLog2 u8, road half-width u16, heights N*N u8 (row-major, row =
 * z), tiles N*N u8 (bits 0-3 tile, 5-6 quarter turns, 7 water), road point count u16 then
 * (x s32, z s32) each, gate count u8 then (x s32, z s32, travel angle u16) each, 4 grid slots
 * (x s32, z s32, heading u16), prop count u8 then (type u8, x s32, z s32, heading u16) each,
 * tree count u8 then (x s32, z s32, heading u16) each.
 */
public final class Track
{
	public static final int sampleCount = 8;
	public static Random random;
	/** Per wave column, the texture-coordinate step fillWaveRow jitters each component by. */
	public static int[][] waveTable;

	private static final int BATCH = 200;
	private static final int ROAD_BATCH = 32;
	/** Texture corners per tile: 16 tiles of 64 texels in a 4 x 4 sheet, in vertex order. */
	private static int[] uvTable;
	private static int[] roadUV;
	private static int terrainTexture = 1, roadTexture = 4;
	private static int wavePhase, waveColumn = 1;

	private static Track current;
	private static ChaseCamera view;
	private static int viewX, viewZ;
	/** Per road point: left x, y, z, right x, y, z. */
	private static int[] road;
	private static int[] roadBuffer;
	/** Per tree: x, y, z, heading. */
	private static int[] trees;
	private static int[] shadow;
	private static final Vec3 probe = new Vec3();
	private static final MatrixTransform transform = new MatrixTransform();

	public int[] gates = new int[0];
	public int[] grid = new int[12];
	public int[] props = new int[0];
	private int theme;
	private int mapLog2;
	private byte[] heights = new byte[1];
	private byte[] tiles = new byte[1];
	private int quads;

	public static final void init()
	{
		if(random != null)
			return;
		random = new Random();
		waveTable = new int[][] {
			{0, 0, 0, 0, 0, 0, 0, 0},
			{1, 0, 1, 0, 1, 0, 1, 0},
			{0, 1, 0, 1, 0, 1, 0, 1},
			{1, 1, 1, 1, 1, 1, 1, 1},
		};
		// Corners span 56 texels, so the wave jitter (up to 7) stays inside the tile.
		uvTable = new int[16 * 8];
		for(int t = 0; t < 16; t++)
		{
			int u = (t & 3) << 6, v = (t >> 2) << 6;
			int[] c = {u, v, u + 56, v, u + 56, v + 56, u, v + 56};
			System.arraycopy(c, 0, uvTable, t * 8, 8);
		}
		roadUV = new int[ROAD_BATCH * 8];
		for(int i = 0; i < roadUV.length; i += 8)
		{
			roadUV[i + 3] = 63;
			roadUV[i + 4] = 63;
			roadUV[i + 5] = 63;
			roadUV[i + 6] = 63;
		}
		roadBuffer = new int[ROAD_BATCH * 12];
		road = new int[0];
		trees = new int[0];
		shadow = new int[12];
	}

	/** Loads the terrain (1 + theme) and road (4 + theme) textures. */
	public static final void loadTheme(int theme)
	{
		terrainTexture = 1 + theme;
		roadTexture = 4 + theme;
		Assets.getPrimitiveSet(terrainTexture);
		Assets.getPrimitiveSet(roadTexture);
	}

	/** Advances the water animation; step 0 freezes it. */
	public static final void update(int step)
	{
		wavePhase += step;
		waveColumn = 1 + wavePhase / 225 % 3;
	}

	/** Reads track file trackNo (Assets.files[2 + trackNo]); a broken file throws. */
	public final void load(int trackNo)
	{
		try
		{
			read(new DataInputStream(new ByteArrayInputStream(Assets.files[2 + trackNo].data)));
		}
		catch(IOException e)
		{
			throw new RuntimeException("track " + trackNo);
		}
	}

	private void read(DataInputStream in) throws IOException
	{
		theme = in.readUnsignedByte();
		mapLog2 = in.readUnsignedByte();
		int halfWidth = in.readUnsignedShort();
		heights = new byte[1 << mapLog2 << mapLog2];
		in.readFully(heights);
		tiles = new byte[heights.length];
		in.readFully(tiles);
		current = this;
		int n = in.readUnsignedShort();
		int[] centre = new int[n * 2];
		for(int i = 0; i < centre.length; i++)
			centre[i] = in.readInt();
		gates = new int[in.readUnsignedByte() * 3];
		for(int i = 0; i < gates.length; i += 3)
			readPlace(in, gates, i);
		for(int i = 0; i < 12; i += 3)
			readPlace(in, grid, i);
		props = new int[in.readUnsignedByte() * 4];
		for(int i = 0; i < props.length; i += 4)
		{
			props[i] = in.readUnsignedByte();
			readPlace(in, props, i + 1);
		}
		trees = new int[in.readUnsignedByte() * 4];
		for(int i = 0; i < trees.length; i += 4)
		{
			readPlace(in, trees, i);
			trees[i + 3] = trees[i + 2];
			trees[i + 2] = trees[i + 1];
			trees[i + 1] = heightAt(trees[i], trees[i + 2]);
		}
		// The road edges sit half a width either side of the centre line, square to the mean of
		// the two neighbouring segments, a little above the ground.
		road = new int[n * 6];
		for(int i = 0; i < n; i++)
		{
			int a = (i + n - 1) % n * 2, b = (i + 1) % n * 2;
			int angle = Engine.getAngle(centre[b] - centre[a], centre[b + 1] - centre[a + 1]);
			int sx = -Engine.sin(angle) * halfWidth >> 12, sz = Engine.cos(angle) * halfWidth >> 12;
			for(int side = 0; side < 2; side++, sx = -sx, sz = -sz)
			{
				int x = centre[i * 2] + sx, z = centre[i * 2 + 1] + sz;
				road[i * 6 + side * 3] = x;
				road[i * 6 + side * 3 + 1] = heightAt(x, z) + 96;
				road[i * 6 + side * 3 + 2] = z;
			}
		}
	}

	private static void readPlace(DataInputStream in, int[] out, int i) throws IOException
	{
		out[i] = in.readInt();
		out[i + 1] = in.readInt();
		out[i + 2] = in.readUnsignedShort();
	}

	public final int getTheme()
	{
		return theme;
	}

	/** The world period: map side times 2048. */
	public final int getSize()
	{
		return 2048 << mapLog2;
	}

	/** Bilinear ground height; the map repeats every getSize() units. */
	public final int heightAt(int x, int z)
	{
		int mask = (1 << mapLog2) - 1;
		int cx = x >> 11, cz = z >> 11, fx = x & 2047, fz = z & 2047;
		int row0 = (cz & mask) << mapLog2, row1 = ((cz + 1) & mask) << mapLog2;
		int c0 = cx & mask, c1 = (cx + 1) & mask;
		int h00 = heights[row0 + c0] & 255, h10 = heights[row0 + c1] & 255;
		int h01 = heights[row1 + c0] & 255, h11 = heights[row1 + c1] & 255;
		int top = (h00 << 11) + (h10 - h00) * fx;
		int bottom = (h01 << 11) + (h11 - h01) * fx;
		return (int)(((long)top * 2048 + (long)(bottom - top) * fz) >> 16);
	}

	/** Quads in the batch being written (Renderer3D.renderWave reads it). */
	public final int getPrimitiveCount()
	{
		return quads;
	}

	/**
	 * Draws the terrain cells and trees in view from (ox, oz). A steep look (tilt over 45
	 * degrees) sees no far ground, so only half the distance is drawn. a, b, flag and world are
	 * not needed here.
	 */
	public final void render(ChaseCamera cam, int a, int b, int ox, int oz, int tilt, boolean flag, PhysicsWorld world)
	{
		view = cam;
		viewX = ox;
		viewZ = oz;
		int range = tilt > 512 ? 8 : 16;
		int mask = (1 << mapLog2) - 1;
		int cx0 = ox >> 11, cz0 = oz >> 11;
		quads = 0;
		for(int cz = cz0 - range; cz <= cz0 + range; cz++)
		{
			int row0 = (cz & mask) << mapLog2, row1 = ((cz + 1) & mask) << mapLog2;
			for(int cx = cx0 - range; cx <= cx0 + range; cx++)
			{
				int x = cx << 11, z = cz << 11;
				probe.set(x + 1024, 0, z + 1024);
				if(!PhysicsWorld.isVisible(cam, ox, oz, probe, false))
					continue;
				int c0 = cx & mask, c1 = (cx + 1) & mask;
				Renderer3D.writeQuadVertices(0, quads * 12, x, z, row0 + c0, row0 + c1, row1 + c1, row1 + c0, heights);
				int t = tiles[row0 + c0];
				int rot = (t >> 5) & 3;
				if(t < 0 || rot != 0)
					Renderer3D.fillWaveRow(0, quads * 8, uvTable, (t & 15) * 8, rot * 2, 0, t < 0 ? waveColumn : 0);
				else
					Renderer3D.copyWaveRow(0, quads * 8, uvTable, (t & 15) * 8);
				if(++quads == BATCH)
				{
					Renderer3D.renderWave(this, null, terrainTexture);
					quads = 0;
				}
			}
		}
		if(quads > 0)
			Renderer3D.renderWave(this, null, terrainTexture);
		for(int i = 0; i < trees.length; i += 4)
		{
			probe.set(trees[i], trees[i + 1], trees[i + 2]);
			if(!PhysicsWorld.isVisible(cam, ox, oz, nearest(probe), false))
				continue;
			transform.reset();
			transform.setRotation(0, -trees[i + 3], 0);
			transform.setTranslation(probe.x, probe.y, probe.z);
			Renderer3D.renderFigure(8, transform);
		}
	}

	/** Moves p by whole periods to its copy nearest the last view origin. */
	private static Vec3 nearest(Vec3 p)
	{
		int size = current.getSize(), half = size >> 1;
		p.x += Engine.rangeOffset(p.x, viewX - half, viewX + half - 1);
		p.z += Engine.rangeOffset(p.z, viewZ - half, viewZ + half - 1);
		return p;
	}

	/** Draws the road segments in view, each at its copy nearest the view. */
	public static final void drawRoad()
	{
		if(view == null)
			return;
		int n = road.length / 6, count = 0;
		for(int i = 0; i < n; i++)
		{
			int j = (i + 1) % n;
			probe.set((road[i * 6] + road[i * 6 + 3]) >> 1, 0, (road[i * 6 + 2] + road[i * 6 + 5]) >> 1);
			int dx = -probe.x, dz = -probe.z;
			nearest(probe);
			dx += probe.x;
			dz += probe.z;
			if(!PhysicsWorld.isVisible(view, viewX, viewZ, probe, false))
				continue;
			// left i, left j, right j, right i
			int k = count * 12;
			k = corner(k, i * 6, dx, dz);
			k = corner(k, j * 6, dx, dz);
			k = corner(k, j * 6 + 3, dx, dz);
			corner(k, i * 6 + 3, dx, dz);
			if(++count == ROAD_BATCH)
			{
				Renderer3D.renderPrimitives(count, roadBuffer, null, roadUV, roadTexture, 0, null, -1);
				count = 0;
			}
		}
		if(count > 0)
			Renderer3D.renderPrimitives(count, roadBuffer, null, roadUV, roadTexture, 0, null, -1);
	}

	private static int corner(int k, int r, int dx, int dz)
	{
		roadBuffer[k] = road[r] + dx;
		roadBuffer[k + 1] = road[r + 1];
		roadBuffer[k + 2] = road[r + 2] + dz;
		return k + 3;
	}

	/** A dark square on the ground under the camera target: the shadow of an airborne kart. */
	public static final void drawShadow()
	{
		if(view == null)
			return;
		Vec3 t = view.getTargetPos();
		for(int i = 0; i < 4; i++)
		{
			shadow[i * 3] = t.x + (i == 1 || i == 2 ? 1200 : -1200);
			shadow[i * 3 + 2] = t.z + (i < 2 ? -1200 : 1200);
			shadow[i * 3 + 1] = current.heightAt(shadow[i * 3], shadow[i * 3 + 2]) + 32;
		}
		Renderer3D.setTransparent(true);
		Renderer3D.renderPrimitives(1, shadow, null, null, 0, 96, null, 0x404040);
		Renderer3D.setTransparent(false);
	}

	/** Follows an origin shift. */
	public static final void translateSegments(int dx, int dz)
	{
		for(int i = 0; i < road.length; i += 3)
		{
			road[i] += dx;
			road[i + 2] += dz;
		}
	}

	/** Follows an origin shift. */
	public static final void translateObjects(int dx, int dz)
	{
		for(int i = 0; i < trees.length; i += 4)
		{
			trees[i] += dx;
			trees[i + 2] += dz;
		}
	}
}
