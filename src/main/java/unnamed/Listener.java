package unnamed;

/**
 * Receiver of a menu dialog's answer: the type of GameMenu's dialog field, which nothing sets or calls.
 */
public interface Listener
{
}
