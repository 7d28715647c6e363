package unnamed;

/**
 * Drives one kart: the player's keys (UP accelerate, DOWN brake or reverse, LEFT/RIGHT steer, FIRE
 * nitro), or an AI that steers at the point Race gives it (its next gate). Each kart owns one
 * TrailEffect; only the player's controller updates it, because the trail ring is shared.
 */
public final class KartController
{
	private final Kart kart;
	private final TrailEffect nitro = new TrailEffect();
	private boolean ai;
	private int skill = 4096;
	private int targetX, targetZ;

	KartController(Kart kart)
	{
		this.kart = kart;
	}

	public final TrailEffect getNitro()
	{
		return nitro;
	}

	final boolean isAI()
	{
		return ai;
	}

	/** skill 0-4096 is the AI's share of top speed on straights. */
	final void setAI(boolean on, int skill)
	{
		ai = on;
		this.skill = skill;
	}

	final void setTarget(int x, int z)
	{
		targetX = x;
		targetZ = z;
	}

	/** Called for grounded racing karts each game frame. */
	public final void update(int dt, KeyInput keys)
	{
		if(ai)
		{
			steerAtTarget();
			return;
		}
		int steer = 0;
		if(KeyInput.isPressed(1))
			steer -= 4096;
		if(KeyInput.isPressed(2))
			steer += 4096;
		kart.setInput(steer, KeyInput.isPressed(3) ? 4096 : 0, KeyInput.isPressed(4));
		// A press asks for a boost; holding FIRE keeps asking as each boost runs out.
		nitro.update(keys.wasPressed(0), KeyInput.isPressed(0), dt, kart);
	}

	/** Full lock from 256 off the target's bearing; slower the sharper the turn ahead. */
	private void steerAtTarget()
	{
		Vec3 p = kart.getBody().getPosition();
		int bearing = Engine.getAngle(targetX - p.x, targetZ - p.z);
		int off = Engine.wrapAngle(bearing - kart.getHeading(), -2048, 2048);
		int steer = Math.max(-4096, Math.min(4096, off << 4));
		int a = Math.abs(off);
		int throttle = a > 1024 ? skill >> 2 : a > 512 ? skill >> 1 : skill;
		kart.setInput(steer, throttle, false);
	}
}
