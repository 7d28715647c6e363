package unnamed;

/**
 * Start-up hook of the phone's own menu service.
 */
public final class Menu
{
	public static final void init()
	{
		// nothing: no phone menu service exists here and nothing in the game uses it afterwards
	}
}
