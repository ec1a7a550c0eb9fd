package josf.test;

/** A failure of the application under test, or context data that is missing. */
public class ApplicationUnderTestException extends Exception {
	public ApplicationUnderTestException(String message) {
		super(message);
	}
}
