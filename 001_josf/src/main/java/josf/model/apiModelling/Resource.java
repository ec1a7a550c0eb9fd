package josf.model.apiModelling;

/** An API resource: its path and HTTP method. */
public class Resource {
    public String id;
    public String path;
    public Method method;

    public enum Method {
        GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS
    }
}
