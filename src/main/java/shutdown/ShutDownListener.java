package shutdown;

/**
 * A single-method callback interface: each implementer supplies shutDown(), which takes no
 * arguments and returns nothing.
 */
public interface ShutDownListener {
	void shutDown();
}
