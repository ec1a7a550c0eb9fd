package josf.model.base;

/** The kind of application under test that an action targets. */
public enum AUTType {
	WEB_BROWSER;
}
