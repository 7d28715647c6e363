package unnamed;

/**
 * The splash variant, stored in setting 5 at every boot. This build has one splash set: 0.
 */
public final class Splash
{
	public static int value = 0;
}
