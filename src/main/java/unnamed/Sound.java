package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound cues: one MIDI player per cue resource "/cue<i>.mid" that ships (none do now). Every
 * call is safe without players or without the phone's media API.
 */
public final class Sound
{
	private static final int CUES = 8;
	private static final Player[] players = new Player[CUES];
	private static Player current;
	private static boolean supported;

	/** Whether the phone plays MIDI at all (MMAPI present). */
	public static final void checkSupport()
	{
		try
		{
			String[] types = Manager.getSupportedContentTypes(null);
			for(int i = 0; i < types.length; i++)
				if("audio/midi".equals(types[i]))
					supported = true;
		}
		catch(Throwable t)
		{
			supported = false;
		}
	}

	/** Creates a player for every cue resource that exists. */
	public static final void init()
	{
		for(int i = 0; supported && i < CUES; i++)
		{
			try
			{
				InputStream in = Sound.class.getResourceAsStream("/cue" + i + ".mid");
				if(in != null)
				{
					players[i] = Manager.createPlayer(in, "audio/midi");
					players[i].realize();
				}
			}
			catch(Throwable t)
			{
				players[i] = null;
			}
		}
	}

	/** Plays cue id unless another cue is still playing; force interrupts it. */
	public static final void play(int id, boolean force)
	{
		Player p = id >= 0 && id < CUES ? players[id] : null;
		if(p == null)
			return;
		try
		{
			if(current != null && current.getState() == Player.STARTED)
			{
				if(!force)
					return;
				current.stop();
			}
			p.setMediaTime(0);
			p.start();
			current = p;
		}
		catch(Throwable t)
		{
		}
	}

	/** Stops the cue playing; all rewinds every player too. */
	public static final void stop(boolean all)
	{
		for(int i = 0; i < CUES; i++)
		{
			Player p = players[i];
			if(p != null && (all || p == current))
			{
				try
				{
					p.stop();
					if(all)
						p.setMediaTime(0);
				}
				catch(Throwable t)
				{
				}
			}
		}
		current = null;
	}

	public static final void setVolume(int level)
	{
		for(int i = 0; i < CUES; i++)
		{
			if(players[i] != null)
			{
				VolumeControl vc = (VolumeControl)players[i].getControl("VolumeControl");
				if(vc != null)
					vc.setLevel(level);
			}
		}
	}
}
