package stubs.licence;

/**
 * Stand-in for the maker's licence service, which is not part of this code and can't be reached
 * from here. It accepts no licence at all, so actions that require a licence are always refused.
 */
public class LicenceService {

	public static boolean accepts(String licence) {
		return false;
	}
}
