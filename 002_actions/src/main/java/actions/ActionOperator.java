package actions;

/**
 * Reads an optional comparison operator (=, >, <, =>, =<; default =) and an expected number from
 * data such as "< 500", and checks an actual value against it.
 */
public class ActionOperator {

	private static final String[] OPERATORS = {"=>", "=<", "=", ">", "<"};

	public static String getOperator(String data) {
		String trimmed = data.trim();
		for (String operator : OPERATORS) {
			if (trimmed.startsWith(operator)) {
				return operator;
			}
		}
		return "=";
	}

	/** The expected value after the operator; text that is not a number throws NumberFormatException. */
	public static Comparable getValue(String data, String operator) {
		String trimmed = data.trim();
		if (trimmed.startsWith(operator)) {
			trimmed = trimmed.substring(operator.length()).trim();
		}
		return Long.valueOf(trimmed);
	}

	/** Throws AssertionError when the actual value does not meet the expectation. */
	@SuppressWarnings("unchecked")
	public static void match(long actual, Comparable expected, String operator) {
		int comparison = Long.valueOf(actual).compareTo((Long) expected);
		boolean matches = switch (operator) {
			case ">" -> comparison > 0;
			case "<" -> comparison < 0;
			case "=>" -> comparison >= 0;
			case "=<" -> comparison <= 0;
			default -> comparison == 0;
		};
		if (!matches) {
			throw new AssertionError(String.format("Expected a value %s %s but was %d", operator, expected, actual));
		}
	}
}
