package josf.test;

/** The kind of project. */
public enum ProjectType {
	WEB_AUTOMATION;
}
