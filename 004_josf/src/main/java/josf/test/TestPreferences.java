package josf.test;

import lombok.Getter;
import lombok.Setter;

/** A project's settings, stored as settings.json in the project folder. */
public class TestPreferences {
	@Getter @Setter
	private ProjectType projectType;
	public SecuritySettings securitySettings = new SecuritySettings();
	@Setter
	public String licence;

	public static class SecuritySettings {
		public ProxySettings proxySettings;
	}
}
