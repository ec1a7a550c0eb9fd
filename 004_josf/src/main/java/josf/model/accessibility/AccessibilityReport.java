package josf.model.accessibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The stored result of an accessibility scan of a page. */
public class AccessibilityReport {
	@Getter @Setter
	private String url;
	@Setter
	private List<Rule> rules = new ArrayList<>();

	public Collection<Rule> getRules() {
		return rules;
	}
}
