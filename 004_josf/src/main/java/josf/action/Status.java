package josf.action;

/**
 * Result level of a step, a test context and a play book run. The order is the severity: a higher
 * ordinal is a worse result.
 */
public enum Status {
	UNDEFINED,
	INFO,
	PASS,
	SKIP,
	WARNING,
	FAIL,
	ERROR;
}
