package nl.sellavik.test.action;

/** The JSON form of a JosfActionOption; type is the simple class name. */
public class ExposableJosfActionOption
{
    public String name;
    public String description;
    public String type;
    public String initialValue;
}
