package priverix;

/**
 * Base of the package Version types; holds nothing of its own yet.
 */
public class Version {

	public Version() {
	}
}
