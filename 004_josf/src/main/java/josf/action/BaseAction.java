package josf.action;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import josf.test.TestContext;

import lombok.Getter;

/**
 * One executable step. The runner hands it the context, sub-action, data, object and options, then
 * calls execute(), which records a Status and message and returns this.
 */
public abstract class BaseAction {

	@Getter
	private TestContext context;
	@Getter
	private String subActionId;
	@Getter
	private Object data;
	@Getter
	private ActionObject object;
	private Map<String, Object> options = new HashMap<>();
	@Getter
	private Status status = Status.UNDEFINED;
	@Getter
	private String message = "";

	public abstract BaseAction execute();

	public BaseAction setUp(TestContext context, String subActionId, Object data, ActionObject object, Map<String, Object> options) {
		this.context = context;
		this.subActionId = subActionId;
		this.data = data;
		this.object = object;
		if (options != null) {
			this.options = options;
		}
		return this;
	}

	public void setResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	/**
	 * The step's option of this name, else the sub-action's initial value, converted to the type.
	 * Null when neither is present.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getOption(String name, Class<T> type) {
		Object value = options.get(name);
		JosfAction action = getClass().getAnnotation(JosfAction.class);
		if (value == null && action != null) {
			value = Arrays.stream(action.subActions())
					.filter(sub -> sub.subActionId().equals(subActionId))
					.flatMap(sub -> Arrays.stream(sub.options()))
					.filter(option -> option.name().equals(name))
					.map(JosfActionOption::initialValue)
					.findFirst().orElse(null);
		}
		if (value == null || type.isInstance(value)) {
			return (T) value;
		}
		String text = value.toString().trim();
		if (type == Integer.class) return (T) Integer.valueOf(text);
		if (type == Long.class) return (T) Long.valueOf(text);
		if (type == Boolean.class) return (T) Boolean.valueOf(text);
		if (type == String.class) return (T) text;
		throw new IllegalArgumentException("Unsupported option type " + type.getSimpleName());
	}
}
