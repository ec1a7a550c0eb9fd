package nl.sellavik.apiModelling.clt;

/** The failure to determine the module or API version for a CLT action. */
public class OutSystemsActionPackException extends RuntimeException {
    public OutSystemsActionPackException(String message) {
        super(message);
    }
}
