package josf.action.web;

/** Recorded browser network traffic, added to a context while tracking is allowed. */
public class BrowserNetwork {
}
