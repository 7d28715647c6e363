package unnamed;

/**
 * Start-up hook of the network service.
 */
public final class Network
{
	public static final void init()
	{
		// nothing: there is no network here and nothing in the game uses it afterwards
	}
}
