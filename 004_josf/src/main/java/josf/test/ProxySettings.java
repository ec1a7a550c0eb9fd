package josf.test;

/** A project's proxy configuration. */
public class ProxySettings {
	public boolean isEnabled;
	public String host;
	public int port;
}
