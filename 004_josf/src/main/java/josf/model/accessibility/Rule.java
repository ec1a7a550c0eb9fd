package josf.model.accessibility;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One rule outcome of a scan; state is "violation", "pass", "incomplete" or "inapplicable".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Rule {
	private String id;
	private String impact;
	private String state;
	private String description;
}
