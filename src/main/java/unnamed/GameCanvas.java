/*
 * Runs the game's worker thread and draws its frames. run boots the display, menu and input, lets
 * the player choose a language and sound, and loads every asset while a loading splash shows. It
 * then plays the timed splash screens and loops until running is cleared, polling keys, applying
 * cheat toggles, stepping the race and repainting. The mode field decides both what paint draws
 * and what the loop steps. handleInput and the race's event flags move mode between menu, game and
 * replay through setMode. The update block, drawGame and the key callbacks all synchronize on this
 * canvas, so key events and drawing never interleave with a simulation step.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;
import com.sellaza.Flatout3D.Flatout3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Indexed by theme in drawSky, so theme must be 0 to 2. Column 0 fills the area above the
	 * horizon image and column 1 the area below the sky image. Graphics.setColor ignores the high
	 * byte, so the negative values act as plain RGB.
	 */
	public static final int[][] panelColors = 
	{
		{-10845259, -15320832},
		{-16250880, -16777216}, 
		{-13018492, -4340002},
	};

	// modes
	private static final int MODE_BOOT = 0;
	/**
	 * MODE_BOOT and MODE_MENU both render the menu and take menu input. run performs its one-time
	 * startup only while mode is still MODE_BOOT.
	 */
	private static final int MODE_LOADING = 1;
	private static final int MODE_GAME = 2;
	private static final int MODE_SPLASH = 3;
	private static final int MODE_MENU = 4;
	/**
	 * Replay runs the same per-frame pipeline as MODE_GAME but with a step of 0, which skips the
	 * per-car physics, control and respawn block.
	 */
	private static final int MODE_REPLAY = 5;

	// cheat ids
	private static final int CHEAT_FPS = 0;
	/**
	 * Each id is registered with the race during loading and tested in the main loop. A handler
	 * that clears its id fires once per entry of the cheat.
	 */
	private static final int CHEAT_WIN_RACE = 1;
	private static final int CHEAT_VEHICLES = 2;
	private static final int CHEAT_LEVELS = 3;
	private static final int CHEAT_GOLD = 4;
	private static final int CHEAT_POSITION = 5;
	private static final int CHEAT_NITRO = 6;
	private static final int CHEAT_AUTO_WIN = 7;
	private static final int CHEAT_INTERNAL = 8;
	private static final int CHEAT_DEBUG = 9;

	/**
	 * Negated and normalised into tmpLight during loading, so the light source receives the
	 * opposite of this vector as a unit vector.
	 */
	private static final Vec3 LIGHT_DIRECTION = new Vec3(-2096, 2048, 0);
	private static Vec3 tmpLight = new Vec3();
	
	// state
	private int mode;
	/**
	 * While paused, the boot, title and splash loops skip polling and countdowns but still sleep
	 * each frame. running keeps the main loop alive and is cleared by menu flag 4.
	 */
	private boolean paused, running;
	/**
	 * Set when a level starts and passed to camera.follow on the next drawn frame.
	 */
	private boolean cameraReset;
	private boolean spareFlag = false;
	
	// menu
	private GameMenu menu;
	
	// thread and shared objects
	private Thread thread;
	private final Timer timer;
	private final Track track;
	private final PhysicsWorld physics;
	
	// input
	private KeyInput keyInput;
	
	// game state
	private Kart playerCar;
	private int aiCount;
	/**
	 * allCars holds the five karts built during loading. activeCars has four slots with the player
	 * in slot 0, and race setup fills the rest. Loops cover only the first activeCarCount slots,
	 * so the filled slots must come first.
	 */
	private Kart[] aiCars, allCars, activeCars;
	/**
	 * The camera follows activeCars[focusIndex]. Race event flag 2 advances it and wraps to 0
	 * after the last active car.
	 */
	private int focusIndex, activeCarCount;
	/**
	 * The player's current checkpoint from the previous drawn frame, compared by reference to
	 * detect a change.
	 */
	private Car lastPlayerCheckpoint = null;
											
	// level
	private Level level;
	
	// rendering
	private Buffer buffer;
	private LightSource light;
	private ChaseCamera camera;
	private Hud hud;

	// debug position display
	private boolean showPos = false;
	/**
	 * Running sums of the player's x and z movement, seeded at level start. Each delta is taken
	 * before the world origin shifts, so the shift does not show up in these values.
	 */
	private int posX = 0;
	private int posY = 0;
	
	// splash
	private static final int SPLASH_IMAGE = 0;
	/**
	 * Column index of the delay value in a splashTable row.
	 */
	private static final int SPLASH_DELAY = 1; 
	/**
	 * Each row holds an image id, a display time in ms and a third value. Row 0 is the loading
	 * screen. Rows 1 and up are shown in turn after loading, and each stays until its delay drops
	 * below zero at 75 per unpaused frame. For example, 2000 lasts 27 frames.
	 */
	private int[][] splashTable = 
		{ 
			{ 11, -1, 11 }, 
			{ 12, 2000, 12 }, 
			{ 13, 10000,14 } 
		};
	/**
	 * -1 means nothing is shown. splashIndex is a splashTable row and textIndex is an index into
	 * Engine.strings.
	 */
	private int splashIndex, textIndex;
	
	/**
	 * Shared across frames: [0] is drawn at the sky top and [1] at the horizon. The pair is
	 * reloaded only when the theme changes.
	 */
	private static Image[] skyImages;

	static
	{
		int[] squareQuads = 
		{
			0, 0, 79, 50, 
			0, 50, 79, 100, 
			160, 0, 240, 50, 
			160,50, 240, 100, 
			79, 0, 160, 50, 
			79, 50, 160, 100, 
		};
	}
	
	/**
	 * Only creates the shared objects and enters MODE_BOOT. Display, input and the menu are
	 * created on the worker thread in run, so paint returns early until then.
	 */
	public GameCanvas()
	{
		super();
		setFullScreenMode(true);
		// initialize static classes
		Assets.init();
		Track.init();
		Track.init();
		Clock.init();
		// initialize instances
		mode = MODE_BOOT;
		cameraReset = false;
		timer = new Timer();
		track = new Track();
		physics = new PhysicsWorld();
		paused = false;
		running = true;
		splashIndex = -1;
		textIndex = -1;
	}
	
	/**
	 * Called between loading stages so the loading splash repaints with a fresh frame state.
	 */
	private void refresh()
	{
		Engine.resetFrame();
		redraw();
	}
	
	/**
	 * Theme whose images are in skyImages; -1 forces the first load.
	 */
	private static int loadedTheme = -1;

	/**
	 * Each theme owns two consecutive assets starting at 15 + 2*theme, copied into slots 15 and
	 * 16; theme 1, for example, loads assets 17 and 18. A failure is swallowed and still records
	 * the theme, so it is not retried until the theme changes.
	 */
	private static void loadSky(int theme)
	{
		if(loadedTheme != theme || skyImages == null)
		{
			if(skyImages == null)
				skyImages = new Image[2];
			try
			{
					Assets.loadInto(15 + (theme << 1), 15);
					Assets.loadInto(15 + (theme << 1) + 1, 16);
					skyImages[0] = Assets.getImage(15);
					skyImages[1] = Assets.getImage(16);
			}
			catch(Exception e)
			{
                            
			}
			loadedTheme = theme;
		}
	}
	
	public static void drawSky(final Graphics g, Vec3 direction, int theme, boolean invert)
	{
		loadSky(theme);
		final int[] cols = panelColors[theme];
		final int w = Engine.getWidth();
		final int h = Engine.getHeight();
		
		// Elevation is the look direction's y plus 800, scaled against 4096. With h = 320 and y =
		// 0: elevation 800, yGround = (800*160 >> 12) + 160 = 191. scaledElevation = 800*2457 >>
		// 12 = 479, so ySky = (479*160 >> 12) + 160 = 178. The second layer moves at about 0.6 of
		// the first.
		int elevation = direction.y + 800;
		int scaledElevation = elevation * 2457 >> 12;
		int half = h >> 1;
		int yGround = (elevation * half >> 12) + half;
		int ySky = (scaledElevation * half >> 12) + half;
		
		Image skyImage = skyImages[0];
		Image horizonImage = skyImages[1];
		int skyHeight = skyImage.getHeight();
		int horizonHeight = horizonImage.getHeight();
		// About 3500/4096 of the sky image sits above yGround. The horizon image ends exactly at
		// ySky.
		int top = yGround - (skyHeight * 3500 >> 12);
		int yHorizon = ySky - (horizonHeight << 12 >> 12);
		
		// draw vertical panel, but take azimuth into account
		if(top > -skyHeight && yHorizon < h)
		{
			// The look direction is flattened to the ground plane and turned into an angle in
			// 0..4096, which scrolls both layers horizontally.
			Vec3 flat = Engine.copyVec(direction);
			flat.y = 0;
			flat.unit();
			int a = Engine.getAngle(flat.x, flat.z);
			Engine.freeVec(flat);
			a = Engine.wrapAngle(a, 0, 4096);
			// The horizon image repeats 6 times per full turn and the sky image 10 times, so they
			// scroll at different speeds. The horizon is drawn first, so the sky image covers it
			// where they overlap.
			drawSkyLayer(g, horizonImage, a, yHorizon, 6);
			drawSkyLayer(g, skyImage, a, top, 10);			
		}
		// Solid fill above the horizon image, clamped to the screen height.
		if(yHorizon > 0)
		{
			int fillHeight = yHorizon > h ? h : yHorizon;
			g.setColor(cols[0]);
			g.fillRect(0, 0, w, fillHeight);
		}
		// Solid fill from the bottom of the sky image down to the clip bottom.
		if(top + skyHeight < h)
		{
			int bottom = top + skyHeight;
			int height = Engine.clipBottom - bottom - 1;
			g.setColor(cols[1]);
			g.fillRect(0, bottom, w, height);
		}
	}
	
	// tiles the image horizontally, offset by the view angle
	private static void drawSkyLayer(Graphics g, Image img, int direction, int y, int repeatX)
	{
		if(img == null) return;
		int w = Engine.getWidth();
		int mapWidth = img.getWidth();
		// The image moves repeatX image widths per full turn. Direction 1024 with width 100 and
		// repeat 6 gives 150 before wrapping. After wrapping, x lies in -mapWidth..0, so the first
		// tile covers the left edge and tiles are drawn rightwards past the screen width.
		int x = (direction * mapWidth * repeatX) >> 12;
		x = Engine.wrapAngle(x, -mapWidth, 0);
		if(x == -mapWidth) x = 0;
		do
		{
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			x += mapWidth;
		} while(x < w);
	}
	
	/**
	 * Draws one game or replay frame. cameraReset is consumed by camera.follow and cleared at the
	 * end, so a reset lasts exactly one frame.
	 */
	private synchronized void drawGame(Graphics g)
	{
		boolean outdoors = false;
		
		// The returned tilt is reused for track rendering and the checkpoint guide.
		int camera_tilt = camera.follow(
				activeCars[focusIndex], track, cameraReset);
		
		// The culling origin sits two look-direction lengths behind the camera target in x and z.
		// distanceSq measures how far the focused car is from it.
		int originX = camera.getTargetPos().x - (camera.getLookDir().x << 1);
		int originZ = camera.getTargetPos().z - (camera.getLookDir().z << 1);
		int offsetX = activeCars[focusIndex].getBody().getPosition().x - originX;
		int offsetZ = activeCars[focusIndex].getBody().getPosition().z - originZ;
		// Squared in long because an int square overflows once a coordinate difference passes
		// 46340.
		long distanceSq = (long)offsetX * offsetX + (long)offsetZ * offsetZ;

		if (mode == MODE_GAME || mode == MODE_REPLAY)
		{
			// Black bars fill any top and bottom bars. The clip and viewport are then set to the
			// play area between them.
			g.setColor(0x000000);
			if(Engine.hasTopBar)
				g.fillRect(0, 0, Engine.getWidth(), Engine.barHeight);
			if(Engine.hasBottomBar)
				g.fillRect(0, Engine.getHeight() - Engine.barHeight, Engine.getWidth(), Engine.barHeight);
			g.setClip(0, Engine.clipTop, Engine.getWidth(), Engine.screenHeight + 1);
			camera.setViewport(0, Engine.clipTop, Engine.getWidth(), Engine.clipBottom + 1);
		}
                
		drawSky(g, camera.getLookDir(), track.getTheme(), outdoors);
	
		// The graphics binding is released in finally even when a render call throws. Such an
		// exception is swallowed, so that frame is left partly drawn.
		Renderer3D.bindGraphics(g);
		try
		{
			Renderer3D.setCamera(camera);
			
			// Track and world objects draw at ambient 1280. drawCars raises it to 2000 and puts it
			// back.
			light.setAmbient(1280);
	
			track.render(camera, 0, 0, originX, originZ, camera_tilt, false, physics);
			
			// First car pass, culled, drawn before the flush. The focused car and the marked pass
			// follow after the flush.
			drawCars(true, originX, originZ, distanceSq);
			Level.race.render(camera, activeCars[focusIndex], originX, originZ, distanceSq);
			
			physics.render(camera, originX, originZ, distanceSq);
                        
			{
				Renderer3D.flush();
				drawCars(false, originX, originZ, distanceSq);
				Track.drawRoad();
			}
			// The shadow is drawn only when the focused car's body height exceeds 30.
			if (activeCars[focusIndex].getBody().getHeight() > 30)
				Track.drawShadow();
			Level.race.renderLate(camera, activeCars[focusIndex]);
			physics.flush();
			Renderer3D.flush();
			// Stores the level's sky-colour flag in skyOverride. When it is set, one opaque
			// overlay primitive is drawn in the level's colour, for example red 255, green 128,
			// blue 0 giving 0xFFFF8000. The effect's previous texture is then put back.
			if(skyOverride = level.hasSkyColor)
			{
				overlay.color = 0xFF000000 | (level.skyRed << 16) | (level.skyGreen << 8) | level.skyBlue;
				overlay.blended = false;
				TextureHandle savedTexture = Renderer3D.getEffect().getTexture();
				Renderer3D.getEffect().setTexture(overlay.texture);
				Renderer3D.applyEffect(Renderer3D.getEffect());
				Renderer3D.setTransparent(true);
				Renderer3D.renderPrimitives(1, overlay.points, null, null, 0, overlay.blended ? 64 : 96, null, overlay.color);
				Renderer3D.flush();
				Renderer3D.setTransparent(false);
				Renderer3D.getEffect().setTexture(savedTexture);
				Renderer3D.applyEffect(Renderer3D.getEffect());
			}

			// guide towards the next point of the player's car (slot 0)
			Kart player = activeCars[0];
			// The guide always tracks slot 0, even while the camera focuses another car.
			Vec3 playerPos = player.getBody().getPosition();
			Car current;
			Car next;
			// Checks whether the player is more than 1.5 times (6144 >> 12) the checkpoint spacing
			// away from its next checkpoint. The last argument is true on the first frame after
			// the player's current checkpoint changes.
			if((current = Level.race.getCurrent(player)) != null && (next = Level.race.getNext(player)) != null)
			{
				// Vectors from Engine.newVec go back through freeVec after use. With checkpoints
				// 2000 apart, the far flag is set once the player is more than 2000*6144 >> 12 =
				// 3000 from the next checkpoint.
				Vec3 currentPos = Engine.newVec();
				current.fillPosition(currentPos);
				Vec3 nextPos = Engine.newVec();
				next.fillPosition(nextPos);
				Level.race.updateGuide(camera_tilt, camera,
						Engine.distance(playerPos, nextPos) > Engine.distance(nextPos, currentPos) * 6144 >> 12,
						lastPlayerCheckpoint != current);
				Engine.freeVec(nextPos);
				Engine.freeVec(currentPos);
			}
			// The stored value is null when the player has no current checkpoint, so the next
			// frame where one exists counts as a change.
			lastPlayerCheckpoint = current;
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			Renderer3D.releaseGraphics(g);
		}
               
		// Restores the full-screen clip so the HUD can draw over the bars.
		if (mode == MODE_GAME || mode == MODE_REPLAY)
			g.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
		
		// The HUD gauge shows the player's remaining nitro charges, whichever car is focused.
		hud.gaugeLevel = playerCar.getController().getNitro().getCharges();
		Level.race.drawHud(Engine.getGraphics());
		cameraReset = false;
 	}
        
	private static boolean skyOverride = false;
	/**
	 * One overlay shared by every frame; its colour is rewritten each time the sky colour is
	 * drawn.
	 */
	private static final Overlay overlay = new Overlay();
        
	/**
	 * culled true does the culled pass. culled false first draws the focused car and then the others
	 * simply. prepareDraw runs for every car, including the focused one. Ambient is raised for
	 * cars and put back to 1280, which drawGame uses.
	 */
	private void drawCars(boolean culled, int ox, int oz, long distanceSq)
	{
		light.setAmbient(2000);
		if(!culled)
			activeCars[focusIndex].draw(false, false, true);
		// frustum cull			
		Vec3 loc = Engine.newVec();
		// prepareDraw runs for each active car. The focused car is then skipped, so the culled
		// pass never draws it.
		for(int i = 0; i < activeCarCount; i++)
		{
			activeCars[i].prepareDraw();
			if(i == focusIndex)
				continue;
			loc.copyFrom(activeCars[i].getBody().getPosition());
			// Cars outside the camera view, tested from the culling origin, are not drawn in
			// either pass.
			if(PhysicsWorld.isVisible(camera, ox, oz, loc, false))
			{
				if(culled)
					activeCars[i].drawCulled(false, false, true, ox, oz, distanceSq);
				else
					activeCars[i].drawMarked(false, false, true);
			}
		}
		Engine.freeVec(loc);
		light.setAmbient(1280);
	}

	/**
	 * Layout comes from the size given to Engine.setupDisplay at boot; a later size change does
	 * nothing here.
	 */
	public final void sizeChanged(int w, int h)
	{
	}
	
	/**
	 * Repaints only when the splash or text actually changes.
	 */
	private void setSplash(int splash, int text)
	{
		if(splash != splashIndex || text != textIndex)
		{
			splashIndex = splash;
			textIndex = text;
			redraw();
		}
	}
	
	private void drawSplash()
	{
		if(splashIndex != -1)
		{
			// Draws the image id from the row's first column. The text is centred 18 pixels above
			// the screen bottom.
			int imageID = splashTable[splashIndex][SPLASH_IMAGE];
			Engine.drawSplashImage(imageID);
		}
		if(textIndex != -1)
		{
			Engine.drawCenteredText(Engine.strings[textIndex], 0xFF0000FF, Engine.getHeight() - 18);
		}
	}

	private void setMode(int newMode)
	{
		// Leaving for any mode other than the menu resets the menu animation, and entering the
		// menu from elsewhere refreshes its state. Entering MODE_GAME sets the viewport to full
		// width and screenHeight, and drawGame narrows it again each frame.
		if(newMode != mode)
		{
			if(newMode != MODE_MENU)
				GameMenu.resetAnimation();
			else if(mode != MODE_MENU)
				menu.refreshState(true);
			mode = newMode;
			if(mode == MODE_GAME)
				camera.setViewport(0, 0, Engine.getWidth(), Engine.screenHeight);
		}
	}
	
	protected final void paint(Graphics g)
	{
		if (menu == null) return;
                
		// g goes only to Engine.drawFrame; each mode draws through Engine.getGraphics(), and the
		// debug text is added between beginFrame and endFrame.
		Engine.drawFrame(g);
                
		switch(mode)
		{
			case MODE_BOOT:
			case MODE_MENU:
				menu.render(Engine.getGraphics());
				break;
				
			case MODE_LOADING:
				drawSplash();
				Engine.showLoading();
				break;
				
			case MODE_GAME:
			case MODE_REPLAY:
				drawGame(Engine.getGraphics());
				break;
				
			case MODE_SPLASH:
				drawSplash();
				break;
		}
		
		Engine.beginFrame();
                                
		if (showPos)
		{
			Engine.setDebugColor(0xFFFFAF1F);
			// Shifted by 11, so 10240 shows as 5.
			Engine.drawText(0,0,"Pos " + (posX >> 11) + "," + (posY >> 11));
		}

		Engine.endFrame();
		Engine.flushBuffer();
	}
        
	public final void run()
	{
		// Startup runs once, on the first run while still booting. A later run, started by
		// activate after the thread ended, goes straight to the main loop.
		if(running && mode == MODE_BOOT)
		{
			Engine.setupDisplay(getWidth(), getHeight(), this);
			Engine.loadSettings();
			Engine.setupRenderer();
			keyInput = new KeyInput();
			menu = new GameMenu();
			menu.layoutList();
			BootData.init();
			menu.load();
			Engine.initInput();

			Engine.setSetting(5, Splash.value);
                                
			// True when save data exists. Only a first run without save data resets setting 2 and
			// chooses a language.
			boolean showLanguage = Engine.hasSaveData();

			if (!showLanguage)
				Engine.setSetting(2, 0);
                                
			if(!showLanguage)
			{
				int languageCount = Engine.getLanguageCount();
					
				// With more than one language the player picks one from the menu until input bit
				// 0x100 is set. With one, the first of languages 0 to 4 that ships is selected.
				// With none, language 0 is selected.
				if(languageCount > 1)
				{
					menu.locked = true;
					menu.askLanguage();
					while(true)
					{
						boolean done = false;
						if (!paused)
						{
							keyInput.poll();
							
							int buttons = handleInput();
							redraw();
							
							if((buttons & 0x100) != 0)
								done = true;
						}
						
						// Flushing and sleeping continue while paused, so the loop keeps its frame
						// pacing without reading keys.
						Engine.flushBuffer();
						Engine.sleepFrame();

						if(done) break;
					}
					menu.enableLanguageBack();
					menu.locked = false;
				}
				else if(languageCount == 1)
				{
					int i;
					// If none of languages 0 to 4 is present, the language is left unchanged.
					for(i = 0; i < 5; i++)
					{
						if(Engine.hasLanguage(i))
						{
							Engine.setLanguage(i);
							break;
						}
					}
				}
				else
				{
					Engine.setLanguage(0);
				}
			}
			menu.askSound();
				
			// title screen loop
			int splashTimer = 10000;
			while(true)
			{
				boolean done = false;
				if (!paused)
				{
					keyInput.poll();
						
					int buttons = handleInput();
					menu.showCountdown(splashTimer);
						
					redraw();
						
					if((buttons & 0x200) != 0)
						done = true;
					
					splashTimer -= 75;
				}
					
				Engine.flushBuffer();
				Engine.sleepFrame();

				if(done) break;
			}
				
			Engine.endSplash();
				
			// Key callbacks are ignored while in MODE_LOADING.
			setMode(MODE_LOADING);
			setSplash(0, -1);
			
			System.currentTimeMillis();
			try
			{
				Engine.initAudio();
					
				// load static assets
				refresh();
				for(int i = 0; i < Resources.imagePaths.length; i++)
				{
					// Only empty slots with a path are loaded, and ids 17 to 20 are skipped. A
					// failing image leaves its slot null.
					if(Assets.images[i] == null && Resources.imagePaths[i] != null && (i <= 16 || i > 20))
					{
						try
						{
							Assets.images[i] = Image.createImage(Resources.imagePaths[i]);
						}
						catch(Exception e)
						{
						}
					}
				}
				refresh();
				String[] filePaths = Resources.filePaths;
				for(int i = 0; i < Resources.filePaths.length; i++)
				{
					if(Assets.files[i] == null && filePaths[i] != null)
					{
						try
						{
							Assets.files[i] = new ResourceFile(filePaths[i]);
						}
						catch(Exception e)
						{
						}
					}
				}
				refresh();
				for(int i = 0; i < Resources.packPaths.length; i++)
				{
					// Empty pack paths are skipped. Progress is reported before each pack is
					// opened, and failures are printed but do not stop loading.
					if(Assets.packs[i] == null && Resources.packPaths[i] != null && Resources.packPaths[i].length() > 0)
					{
						try
						{
							ResourcePack[] packs = Assets.packs;
							String path = Resources.packPaths[i];
							Assets.reportProgress(4, 0, i);
							packs[i] = new ResourcePack(path);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				refresh();
				// Renderer, HUD, camera and light are built only after every asset stage has
				// finished.
				Renderer3D.init();
				buffer = new Buffer(Engine.getWidth(), Engine.getHeight());
				hud = new Hud();
				camera = new ChaseCamera(Engine.getWidth(), Engine.getHeight());
				camera.setProjection(4096, 2048, 4096);
				camera.setOrigin(0, 0, 0);
				new TextureHandle();
				tmpLight.set(-LIGHT_DIRECTION.x, -LIGHT_DIRECTION.y, -LIGHT_DIRECTION.z);
				tmpLight.unit();
				light = new LightSource(tmpLight, 4096, 1280);
				Renderer3D.setLight(light);
				refresh();
					
				// load initial sky
				loadSky(0);
				try
				{
					Assets.preload(0);
					Assets.preload(0);
				}
				catch(Exception e)
				{
				}
				Track.loadTheme(0);
					
				// Five karts are built and kart 0 is the player, placed in slot 0 with a count of
				// 1 before any race is set up.
				Kart cars[] = new Kart[5];
				for(int i = 0; i < 5; i++)
				{
					cars[i] = new Kart(i);
				}
				allCars = cars;
					
				aiCars = new Kart[3];
				activeCars = new Kart[4];
					
				playerCar = allCars[0];
				activeCars[0] = playerCar;
				activeCarCount = 1;
                                        
				menu.setItems(allCars);
                                        
				refresh();
					
				Race race = new Race(hud, menu, track, camera);
					
				// initialize cheats
				Cheat.register(CHEAT_FPS, race);
				Cheat.register(CHEAT_WIN_RACE, race);
				Cheat.register(CHEAT_VEHICLES, race);
				Cheat.register(CHEAT_LEVELS, race);
				Cheat.register(CHEAT_GOLD, race);
				Cheat.register(CHEAT_POSITION, race);
				Cheat.register(CHEAT_NITRO, race);
				Cheat.register(CHEAT_AUTO_WIN, race);
				Cheat.register(CHEAT_INTERNAL, race);
				Cheat.register(CHEAT_DEBUG, race);
					
				// Level needs the shared timer, track and physics before initAll.
				Level.init(timer, track, physics);
				Level.initAll();
				
				refresh();
					
				Sound.init();
				Menu.init();	
				Network.init();
					
				// The static track reference is set before Car.initStatics runs.
				Car.track = track;
				Car.initStatics();
					
				if (Level.hasSave() && !Level.isUnlocked())
					menu.checkContinue();
                                        
				refresh();
					
				System.gc(); // suggest GC
					
				refresh();
				refresh();
			} catch(Exception msgError)
			{
				// A failed load ends the game thread here rather than going on to the menu.
				throw new RuntimeException(msgError.toString());
			}

			setMode(MODE_SPLASH);
			int length = splashTable.length;
			// Rows from 1 on are shown with text 151 until their delay runs out or any key is
			// pressed. Paused frames do not count down, so row 2 lasts 134 unpaused frames.
			for(int i = 1; i < length; i++)
			{
				setSplash(i, 151);
				int delay = splashTable[i][SPLASH_DELAY];
				while(delay >= 0)
				{
					if(!paused)
					{
						keyInput.poll();
						if(keyInput.anyPressed())
						{
							new StringBuffer().append("drawn splash ").append(i).toString();
							break;
						}
						delay -= 75;
					}
					Engine.sleepFrame();
				}
			}
			// Ids 11 to 13 are the splash images. Nulling their paths keeps them out of later
			// loads.
			Resources.imagePaths[11] = null;
			Assets.unload(11);
			Resources.imagePaths[12] = null;
			Assets.unload(12);
			Resources.imagePaths[13] = null;
			Assets.unload(13);
			setMode(MODE_MENU);
			menu.showStartScreen();
			menu.onDialogResult(true);
		}
		
		running = true;
		// One pass per frame. The lock covers input and simulation, while redraw runs after it is
		// released because serviceRepaints waits for paint, whose drawGame needs the same lock on
		// the event thread.
		while(running)
		{
			synchronized(this)
			{
				try
				{
					keyInput.poll();
					keyInput.process();
			
					if (KeyInput.cheatEntered(CHEAT_FPS)) { KeyInput.clearCheat(CHEAT_FPS); Engine.showToast("FPS Counter"); Engine.showFps = !Engine.showFps; }
					if (KeyInput.cheatEntered(CHEAT_DEBUG)) { KeyInput.clearCheat(CHEAT_DEBUG); Engine.showToast("Dbg Checkpoints"); Car.toggleDebug(); }
					if (KeyInput.cheatEntered(CHEAT_LEVELS)) { KeyInput.clearCheat(CHEAT_LEVELS); Engine.showToast("All levels"); Level.unlockLevels(); }
					if (KeyInput.cheatEntered(CHEAT_VEHICLES)) { KeyInput.clearCheat(CHEAT_VEHICLES); Engine.showToast("All vehicles"); Level.unlockVehicles(); }
					if (KeyInput.cheatEntered(CHEAT_GOLD)) { KeyInput.clearCheat(CHEAT_GOLD); Engine.showToast("All gold"); Level.addGold(); }
					if (KeyInput.cheatEntered(CHEAT_NITRO)) { KeyInput.clearCheat(CHEAT_NITRO); TrailEffect.unlimited = !TrailEffect.unlimited; Engine.showToast("Unlimited nitro " + (TrailEffect.unlimited ? "on" : "off"));}
					if (KeyInput.cheatEntered(CHEAT_AUTO_WIN)) { KeyInput.clearCheat(CHEAT_AUTO_WIN); Race.autoWin = !Race.autoWin; Engine.showToast("Auto Win " + (Race.autoWin ? "on" : "off"));}
					if (KeyInput.cheatEntered(CHEAT_POSITION)) { KeyInput.clearCheat(CHEAT_POSITION); showPos = !showPos; Engine.showToast("Show pos " + (showPos ? "on" : "off"));}
					if (KeyInput.cheatEntered(CHEAT_WIN_RACE)) { Engine.showToast("Win race");}
					if (KeyInput.cheatEntered(CHEAT_INTERNAL)) { KeyInput.clearCheat(CHEAT_INTERNAL); Engine.showToast("Acme-Internal");}
					handleInput();
				
					switch(mode)
					{
						case MODE_GAME:
						case MODE_REPLAY:
						{
							// replay mode does not advance the simulation
							int step = 75;
							if(mode == MODE_REPLAY) 
								step = 0;

							int pvx, pvz;
							// The player's position is captured before the step so posX and posY
							// add only this frame's movement.
							pvx = playerCar.getBody().getPosition().x;
							pvz = playerCar.getBody().getPosition().z;
							if(step != 0)
							{
								for(int i = 0; i < activeCarCount; i++)
								{
									Kart car = activeCars[i];
									// Dead cars skip physics, control and respawn here but still
									// take part in the shared stages below.
									if(!car.isAlive()) continue;
									car.updatePhysics();

									// player control
									if(!car.isAirborne())
									{
										// Steering input applies only on the ground, always with a
										// fixed step of 75.
										car.getController().update(75, keyInput);
									}

									car.updateSkid();
                                                                 
									// put back on the track
									if(car.wantsRespawn(keyInput) && !Level.race.getState(car).blocked)
									{
										Vec3 temp = Engine.newVec();
										car.respawn(temp, Level.race.getRespawnPoint(car, temp));

										car.getController().getNitro().endBoost();
										camera.setSnap(true);

										Engine.freeVec(temp);
									}
									else if(i == focusIndex && camera.isSnapping())
										camera.setSnap(false);
								}
							}

							camera.setTarget(activeCars[focusIndex].getViewTarget());
							Track.update(step);
                                                
                                                
							// Order is update, placePoints, collide with the world, collide with
							// each other, resolve, step the physics, then integrate and commit.
							// Each contact pair is tested once with j > i, and pairs whose first
							// car is airborne are skipped.
							for(int i = 0; i < activeCarCount; i++)
							{
								activeCars[i].update(step, track, camera);
							}
                                                
							for(int i = 0; i < activeCarCount; i++)
							{
								if(activeCars[i].isAlive())
									activeCars[i].placePoints();
							}

							for(int i = 0; i < activeCarCount; i++)
							{
								if(activeCars[i].isAlive())
								{
									activeCars[i].collide(physics);
									activeCars[i].collide(Car.getActiveGates());
								}
							}

							// contact car collision
							for(int i = 0; i < activeCarCount; i++)
							{
								if(activeCars[i].isAirborne()) continue;
								for(int j = i + 1; j < activeCarCount; j++)
								{
									if(activeCars[i].isAlive() && activeCars[j].isAlive())
										activeCars[i].collide(activeCars[j]);
								}
							}

							for(int i = 0; i < activeCarCount; i++)
							{
								if(activeCars[i].hasCollision())
									activeCars[i].resolveCollision();
							}

							physics.update(step);

							for(int i = 0; i < activeCarCount; i++)
							{
								activeCars[i].getBody().integrate();
								activeCars[i].getBody().commit();
							}
                                                
							posX += playerCar.getBody().getPosition().x - pvx;
							posY += playerCar.getBody().getPosition().z - pvz;
							// shift the world origin when the view leaves the centre cell
							Vector3D leadPos = camera.getTargetPos();
							// clipBounds is half the track size. When the camera target leaves
							// -clipBounds..clipBounds-1 on an axis, every world-space holder is
							// shifted by the same offset so their relative positions stay
							// consistent.
							int clipBounds = track.getSize() >> 1;
							int clipX = Engine.rangeOffset(leadPos.x, -clipBounds, clipBounds - 1);
							int clipZ = Engine.rangeOffset(leadPos.z, -clipBounds, clipBounds - 1);

							if(clipX != 0 || clipZ != 0)
							{
								for(int i = 0; i < activeCarCount; i++)
								{
									activeCars[i].translate(clipX, clipZ);
								}
								Track.translateSegments(clipX, clipZ);
								Level.race.translate(clipX, clipZ);
								physics.translate(clipX, clipZ);
								camera.translate(clipX, clipZ);
								Track.translateObjects(clipX, clipZ);
							}	
                                                
							// Event bits: 4 opens the menu, 8 starts a replay, 0x10 returns to the
							// game and 2 moves the focus. If both 8 and 0x10 are set, game wins
							// because it is checked last.
							int eventFlags = Level.race.update(step, keyInput);
							if((eventFlags & 4) != 0)
							{
								setMode(MODE_MENU);
							}
							if((eventFlags & 8) != 0)
							{
								setMode(MODE_REPLAY);
							}
							if((eventFlags & 0x10) != 0)
							{
								setMode(MODE_GAME);
							}
							if((eventFlags & 2) != 0)
							{
								focusIndex++;
								if(focusIndex == activeCarCount)
								{
									focusIndex = 0;
								}
							}
							break;
						}
						default:
							break;
					}
				} catch(Exception e)
				{
				}
			}
			redraw();
			Engine.sleepFrame();
		}
		// After running is cleared, control passes to the MIDlet instance's game loop.
		Flatout3D.instance.startGameLoop();
			
		// Clearing the thread lets a later activate start a new one.
		this.thread = null;
	}
                
	/**
	 * serviceRepaints blocks until paint returns, so Engine.revision counts finished frames.
	 */
	private void redraw()
	{
		repaint();
		serviceRepaints();
		Engine.revision++;
	}
	
	/**
	 * Only a running game is paused into the menu; other modes are left as they are.
	 */
	private void enterPause()
	{
		if(mode == MODE_GAME)
		{
			menu.open();
			setMode(MODE_MENU);
		}
	}
	
	/**
	 * Returns the menu's result flags in boot and menu modes and 0 otherwise. The title loop waits
	 * for 0x200 and the language loop for 0x100.
	 */
	private int handleInput()
	{
		int flags = 0;
		switch(mode)
		{
			case MODE_BOOT:
			case MODE_MENU:
				menu.updateScroll(keyInput);
				flags = menu.getResult();
                                
				if((flags & 2) != 0)
				{
					int skipToLevelID = menu.getChosenLevel();
					boolean deleteFirst = true;
                                                
					// Flag 2 starts the level chosen in the menu. The camera, the car list,
					// physics, race state and keys are all reset before switching to MODE_GAME.
					camera.reset(); 
						
					new StringBuffer().append("restartFromLevelID ").append(skipToLevelID).toString();
						
					// select the level file, previous level data is unloaded
					Level old = level;
					level = Level.byId(skipToLevelID);
					level.load(old, deleteFirst);
                                                
					Level.race.setup(menu.getFocusIndex(), activeCars, allCars, track, camera);
                                                                                                
					playerCar = activeCars[0];
					focusIndex = 0;
						
					aiCount = 0;
					// With slots player, A, B and null this gives aiCount 2, aiCars A and B, and
					// activeCarCount 3.
					for(int i = 0; i < activeCars.length; i++)
					{
						if(i > 0 && activeCars[i] != null)
						{
							aiCount++;
							aiCars[i - 1] = activeCars[i];
						}
					}
					activeCarCount = aiCount + 1;				
					cameraReset = true;
					physics.reset();
					Level.race.reset();		
						
					keyInput.reset();
                                                
					// Position tracking restarts from the player's start point.
					posX = playerCar.getBody().getPosition().x;
					posY = playerCar.getBody().getPosition().z;
												
					setMode(MODE_GAME);
				}
				// Flag 0x20 resumes the game with the pending keys cleared.
				if((flags & 0x20) != 0)
				{
					setMode(MODE_GAME);
					keyInput.clear();
				}
				if((flags & 4) != 0)
				{
					running = false;
				}
				if((flags & 0x10) != 0)
				{
					menu.onDialogResult(false);
				}
				if((flags & 0x80) != 0)
				{
					menu.onDialogResult(true);
				}
				// The menu updates each menu frame, after its flags have been handled.
				menu.update();	
                            
				break;
			case MODE_GAME:
				// Key 9 pauses during play. In replay it returns to the game instead and sets HUD
				// icons 23 and -1.
				if(keyInput.wasPressed(9))
					enterPause();
				break;
			case MODE_REPLAY:
				if (keyInput.wasPressed(9))
				{
					setMode(MODE_GAME);
					
					hud.setIcons(23, -1);
				}
				break;
		}  
		
		return flags;
	}
	
	public final synchronized void keyPressed(int keyCode)
	{
		// Keys are dropped during loading and before run creates keyInput. Synchronizing keeps key
		// state from changing in the middle of a simulation step.
		if(mode != MODE_LOADING && keyInput != null) 
			keyInput.press(keyCode);
	}
	
	public final synchronized void keyRepeated(int keyCode)
	{
		if(mode != MODE_LOADING && keyInput != null)
			keyInput.repeat(keyCode);
	}
	
	public final synchronized void keyReleased(int keyCode)
	{
		if(mode != MODE_LOADING && keyInput != null)
			keyInput.release(keyCode);
	}
	
	public final synchronized void pointerDragged(int x, int y)
	{
	        
	}
	
	public final synchronized void pointerPressed(int x, int y)
	{
		
	}
	
	public final synchronized void pointerReleased(int x, int y)
	{
		
	}
	
	public final void activate()
	{
		// At most one worker thread runs at a time, at minimum priority so the event thread can
		// keep painting.
		if (thread == null)
		{
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	
		if(keyInput != null)
		{
			keyInput.clear();
		}
		
		// The first activation makes this canvas the current screen; later ones resume the engine.
		// paused is cleared only at the end.
		if(Display.getDisplay(Engine.midlet).getCurrent() == null)
		{
			Display.getDisplay(Engine.midlet).setCurrent(this);
		}
		else
		{
			Engine.resumeGame();
		}
		
		paused = false;
	}
	
	public final void hideNotify()
	{       
		// A hide that arrives while this canvas is still the current screen (a repeated
		// setCurrent of the same canvas) does not hide it.
		if(!isShown())
			pause();
	}
	
	/** The MIDlet's pauseApp (minimised) pauses too, though this canvas stays the current screen. */
	public final synchronized void pause()
	{
		enterPause();
            
		// The game is switched to the menu first, then the pause flag is set and pending keys are
		// cleared.
		paused = true;
		if(keyInput != null)
			this.keyInput.clear();
	
		Engine.pauseGame();
	}
	
	public final void showNotify()
	{
		// Becoming visible again resumes through activate, which starts no second thread while one
		// is still running.
		activate();
	}
}
