package josf.model.mock;

/** Record of a triggered mock. */
public class MockTriggerResult {
}
