package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs a race on the current level: the grid and the 3-2-1 countdown, the gates passed in order
 * (the player's current and next gates are the two active ones), laps, places and the race clock,
 * the put-back-on-track points, a replay of the last seconds once the player finishes, then the
 * results and the progress they earn. update returns event flags: 2 next camera focus, 4 menu,
 * 8 replay, 0x10 back to the game.
 */
public final class Race
{
	/** Cheat: the player is ranked first when the race ends. */
	public static boolean autoWin;

	/** One kart's race state. */
	public static final class State
	{
		/** No put-back-on-track: countdown, finished, or just put back. */
		public boolean blocked;
		int lap, gate, place, finishTime, cooldown;
		boolean finished;
	}

	private static final int COUNTDOWN = 3000;
	private static final int RESPAWN_MS = 1500;
	/** A gate counts as passed only within this distance of its centre. */
	private static final int PASS_RADIUS = 12288;
	/** After the replay the others get this long to finish. */
	private static final int WAIT_MS = 15000;
	/** Recorded frames (about 10 s) and replay frames per camera focus. */
	private static final int RING = 134;
	private static final int CYCLE = 40;
	private static final int STEP = 75;

	private final Hud hud;
	private final GameMenu menu;
	private final Kart[] karts = new Kart[4];
	private final State[] states = new State[4];
	private int count;
	private Level level;
	private Car[] gates = new Car[0];
	private int[] angles;
	private int laps;
	/** Per frame 4 karts × (x, y, z, heading). */
	private final int[] ring = new int[RING * 16];
	private int recorded, head, played, cycles, waited;
	private final int[] snapshot = new int[16];
	private final Vec3[] speeds = new Vec3[4];
	private boolean replaying, replayDone, forcedWin, ended;
	private int flash;
	private final MatrixTransform guide = new MatrixTransform();

	public Race(Hud hud, GameMenu menu, Track track, ChaseCamera cam)
	{
		this.hud = hud;
		this.menu = menu;
		for(int i = 0; i < 4; i++)
		{
			states[i] = new State();
			speeds[i] = new Vec3();
		}
		Level.race = this;
	}

	/**
	 * Fills active with the player's kart (carIndex; -1 or a locked one means the first unlocked)
	 * and the level's AI karts after it without gaps, lines them up on the grid (the player at the
	 * back) and builds the gates, the first two active.
	 */
	public final void setup(int carIndex, Kart[] active, Kart[] all, Track track, ChaseCamera cam)
	{
		level = Level.current;
		if(!Level.isUnlocked(carIndex))
		{
			carIndex = 0;
			while(carIndex < all.length - 1 && !Level.isUnlocked(carIndex))
				carIndex++;
		}
		int ai = Math.min(level.aiCount, Math.min(active.length, all.length) - 1);
		count = 0;
		active[count++] = all[carIndex];
		for(int i = 0; i < all.length && count <= ai; i++)
			if(i != carIndex)
				active[count++] = all[i];
		for(int i = count; i < active.length; i++)
			active[i] = null;
		int[] grid = track.grid;
		for(int i = 0; i < count; i++)
		{
			Kart k = karts[i] = active[i];
			int slot = (count - 1 - i) * 3;
			k.place(track, grid[slot], grid[slot + 1], grid[slot + 2]);
			k.setAI(i != 0, level.skill - (i - 1) * 128);
			k.getController().getNitro().resetCharges();
			k.getController().getNitro().endBoost();
		}
		int[] g = track.gates;
		int n = g.length / 3;
		Car.resetActive();
		gates = new Car[n];
		angles = new int[n];
		Point dir = new Point();
		for(int i = 0; i < n; i++)
		{
			Car gate = gates[i] = Car.createAt(g[i * 3], g[i * 3 + 1]);
			int a = angles[i] = g[i * 3 + 2];
			// The posts stand along (sin h, cos h): square to the travel direction for h = -a.
			gate.setHeading(-a & 4095);
			dir.set(Engine.cos(a), Engine.sin(a));
			gate.setDirection(dir);
		}
		gates[0].setActive(true);
		gates[1 % n].setActive(true);
		laps = level.laps;
	}

	/** Countdown from 3 s, lap 1 at gate 0 for everyone, places in grid order, nothing recorded. */
	public final void reset()
	{
		Level.timer.reset(-COUNTDOWN);
		for(int i = 0; i < count; i++)
		{
			State st = states[i];
			st.lap = 1;
			st.gate = 0;
			st.place = count - i;
			st.finished = false;
			st.finishTime = 0;
			st.cooldown = 0;
			st.blocked = true;
			karts[i].setFrozen(true);
		}
		recorded = head = played = cycles = waited = flash = 0;
		replaying = replayDone = forcedWin = ended = false;
		hud.setIcons(23, -1);
	}

	private int indexOf(Kart k)
	{
		for(int i = 0; i < count; i++)
			if(karts[i] == k)
				return i;
		return 0;
	}

	public final State getState(Kart k)
	{
		return states[indexOf(k)];
	}

	/** The gate the kart passed last; null once it has finished. */
	public final Car getCurrent(Kart k)
	{
		State st = states[indexOf(k)];
		return st.finished ? null : gates[st.gate];
	}

	public final Car getNext(Kart k)
	{
		State st = states[indexOf(k)];
		return st.finished ? null : gates[(st.gate + 1) % gates.length];
	}

	/** Put back at the kart's last gate, facing along the track; blocks another for a moment. */
	public final int getRespawnPoint(Kart k, Vec3 out)
	{
		State st = states[indexOf(k)];
		gates[st.gate].fillPosition(out);
		st.cooldown = RESPAWN_MS;
		st.blocked = true;
		return angles[st.gate];
	}

	/** One frame after physics; step 0 is a replay frame. */
	public final int update(int step, KeyInput keys)
	{
		if(ended)
			return 4;
		if(step == 0)
			return playReplay();
		int flags = 0;
		// The player left the replay with the back key.
		if(replaying)
			endReplay();
		if(cycles % count != 0)
		{
			cycles++;
			flags |= 2;
		}
		int before = Level.timer.get();
		Level.timer.add(step);
		int now = Level.timer.get();
		if(before < 0 && now >= 0)
			for(int i = 0; i < count; i++)
				karts[i].setFrozen(false);
		State player = states[0];
		if(KeyInput.cheatEntered(1))
		{
			KeyInput.clearCheat(1);
			if(!player.finished)
			{
				forcedWin = true;
				finish(player, Math.max(0, now));
			}
		}
		for(int i = 0; i < count; i++)
		{
			State st = states[i];
			if(st.cooldown > 0)
				st.cooldown -= step;
			advance(i, now);
			st.blocked = now < 0 || st.finished || st.cooldown > 0;
			Point next = gates[(st.gate + 1) % gates.length].getPosition();
			karts[i].getController().setTarget(next.x, next.y);
		}
		rank();
		if(!replayDone)
			record();
		if(player.finished)
		{
			if(!replayDone)
			{
				startReplay();
				flags |= 8;
			}
			else
			{
				waited += step;
				boolean all = true;
				for(int i = 0; i < count; i++)
					all &= states[i].finished;
				if(all || waited >= WAIT_MS)
				{
					endRace(now);
					flags |= 4;
				}
			}
		}
		return flags;
	}

	/** Counts the kart's next gate once it is beyond the gate's line and near the gate. */
	private void advance(int i, int now)
	{
		State st = states[i];
		int n = gates.length;
		int next = (st.gate + 1) % n;
		Point g = gates[next].getPosition();
		Vec3 p = karts[i].getBody().getPosition();
		long dx = g.x - p.x, dz = g.y - p.z;
		if(dx * Engine.cos(angles[next]) + dz * Engine.sin(angles[next]) >= 0
				|| dx * dx + dz * dz >= (long)PASS_RADIUS * PASS_RADIUS)
			return;
		if(i == 0 && !st.finished)
		{
			gates[st.gate].setActive(false);
			gates[(next + 1) % n].setActive(true);
		}
		st.gate = next;
		if(next == 0 && !st.finished && ++st.lap > laps)
			finish(st, now);
	}

	private void finish(State st, int time)
	{
		st.finished = true;
		st.finishTime = time;
		st.lap = laps;
	}

	/** Finished karts by time, then by gates passed, then by nearness to the next gate. */
	private void rank()
	{
		for(int i = 0; i < count; i++)
		{
			int place = 1;
			for(int j = 0; j < count; j++)
				if(j != i && ahead(j, i))
					place++;
			states[i].place = place;
		}
	}

	private boolean ahead(int j, int i)
	{
		State a = states[j], b = states[i];
		if(a.finished != b.finished)
			return a.finished;
		if(a.finished)
			return a.finishTime < b.finishTime || (a.finishTime == b.finishTime && j < i);
		int pa = a.lap * gates.length + a.gate, pb = b.lap * gates.length + b.gate;
		if(pa != pb)
			return pa > pb;
		long da = toNext(j), db = toNext(i);
		return da < db || (da == db && j < i);
	}

	private long toNext(int i)
	{
		Point g = gates[(states[i].gate + 1) % gates.length].getPosition();
		Vec3 p = karts[i].getBody().getPosition();
		long dx = g.x - p.x, dz = g.y - p.z;
		return dx * dx + dz * dz;
	}

	private void record()
	{
		for(int i = 0; i < count; i++)
			karts[i].writePose(ring, head * 16 + i * 4);
		head = (head + 1) % RING;
		if(recorded < RING)
			recorded++;
	}

	/** Keeps where everyone is now, and hands the player's kart to the AI. */
	private void startReplay()
	{
		for(int i = 0; i < count; i++)
		{
			karts[i].writePose(snapshot, i * 4);
			speeds[i].copyFrom(karts[i].getBody().velocity);
		}
		karts[0].setAI(true, level.skill);
		karts[0].getController().getNitro().endBoost();
		replaying = true;
		played = 0;
	}

	/**
	 * Plays the recorded poses oldest first (then holds the last, so that a short recording still
	 * shows every kart), moving the camera on every CYCLE frames; at the end it moves the camera
	 * on until it is back on the player, then returns to the game.
	 */
	private int playReplay()
	{
		if(!replaying)
			return 0;
		if(played < Math.max(recorded, count * CYCLE))
		{
			int frame = (head - recorded + Math.min(played, recorded - 1) + RING) % RING;
			for(int i = 0; i < count; i++)
				karts[i].setPose(ring, frame * 16 + i * 4);
			if(++played % CYCLE == 0)
			{
				cycles++;
				return 2;
			}
			return 0;
		}
		if(cycles % count != 0)
		{
			cycles++;
			return 2;
		}
		endReplay();
		return 0x10;
	}

	private void endReplay()
	{
		for(int i = 0; i < count; i++)
			karts[i].restore(snapshot, i * 4, speeds[i]);
		replaying = false;
		replayDone = true;
	}

	/**
	 * Final order (unfinished karts get a time estimated from their progress), progress for the
	 * player's place, then the results screen.
	 */
	private void endRace(int now)
	{
		ended = true;
		int n = gates.length;
		long[] times = new long[count];
		int[] order = new int[count];
		for(int i = 0; i < count; i++)
		{
			State st = states[i];
			if(st.finished)
				times[i] = st.finishTime;
			else
			{
				int done = Math.max(1, (st.lap - 1) * n + st.gate);
				times[i] = Math.max(now + 1, (long)now * laps * n / done);
			}
			int r = i;
			while(r > 0 && times[order[r - 1]] > times[i])
			{
				order[r] = order[r - 1];
				r--;
			}
			order[r] = i;
		}
		if(autoWin || forcedWin)
		{
			int r = 0;
			while(order[r] != 0)
				r++;
			for(; r > 0; r--)
				order[r] = order[r - 1];
			order[0] = 0;
		}
		int place = 0;
		while(order[place] != 0)
			place++;
		int badge = place < 3 ? place : -1;
		int newKart = level.complete(badge);
		int[] items = new int[count];
		long[] values = new long[count];
		for(int r = 0; r < count; r++)
		{
			items[r] = Kart.idAt(karts[order[r]].getIndex());
			values[r] = times[order[r]];
		}
		String hint = newKart >= 0 ? Engine.formatText(146, Engine.strings[Kart.idAt(newKart)]) : null;
		menu.setResults(items, values, badge, level.levelIndex, true, hint, newKart);
		menu.showResults();
	}

	/** Origin shift: the gates, the recorded poses and the trail (once). */
	public final void translate(int dx, int dz)
	{
		for(int i = 0; i < gates.length; i++)
			gates[i].translate(dx, dz);
		for(int i = 0; i < ring.length; i += 4)
		{
			ring[i] += dx;
			ring[i + 2] += dz;
		}
		for(int i = 0; i < snapshot.length; i += 4)
		{
			snapshot[i] += dx;
			snapshot[i + 2] += dz;
		}
		TrailEffect.shiftTrail(dx, dz);
	}

	/** First pass: far gates draw now, near ones are marked. */
	public final void render(ChaseCamera cam, Kart focus, int ox, int oz, long limitSq)
	{
		for(int i = 0; i < gates.length; i++)
			gates[i].updateWithCull(Car.isDebug(), ox, oz, limitSq);
	}

	/** Second pass: the marked gates, then the player's nitro trail. */
	public final void renderLate(ChaseCamera cam, Kart focus)
	{
		for(int i = 0; i < gates.length; i++)
			gates[i].updateRender(Car.isDebug());
		karts[0].getController().getNitro().render(karts[0], cam);
	}

	/**
	 * The arrow above the player's kart pointing at its next gate: shown while far from it, and
	 * flashing for a moment after each gate. The nose is tipped up by the camera's downward tilt.
	 */
	public final void updateGuide(int tilt, ChaseCamera cam, boolean far, boolean changed)
	{
		if(changed)
			flash = 1500;
		boolean lit = flash > 0 && (flash / 250 & 1) == 0;
		if(flash > 0)
			flash -= STEP;
		Car next = getNext(karts[0]);
		if((!far && !lit) || next == null)
			return;
		Vec3 at = karts[0].getViewTarget();
		Point g = next.getPosition();
		int bearing = Engine.getAngle(g.x - at.x, g.y - at.z);
		guide.reset();
		guide.setRotation(0, -bearing & 4095, tilt & 4095);
		guide.setTranslation(at.x, at.y + 700, at.z);
		Renderer3D.setTransparent(false);
		Renderer3D.renderFigure(6, guide);
		Renderer3D.flush();
	}

	/** Speed, time, lap x/y, place x/y, the progress marker and the 3-2-1 countdown. */
	public final void drawHud(Graphics g)
	{
		Kart kart = karts[0];
		State st = states[0];
		int now = Level.timer.get();
		hud.render(g, kart.getSpeed(), 0, 0, st.finished ? st.finishTime : now, st.lap, laps, st.place, count,
				false, false, false);
		int total = laps * gates.length;
		int done = st.finished ? total : Math.min(total, (st.lap - 1) * gates.length + st.gate);
		int w = Engine.getWidth();
		hud.radar.centerX = 8 + (w - 16) * done / total;
		hud.radar.draw(g, 0);
		if(now < 0)
			Engine.drawImage(Assets.getImage(27), w >> 1, Engine.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER,
					(-now - 1) / 1000 + 1, 10);
	}
}
