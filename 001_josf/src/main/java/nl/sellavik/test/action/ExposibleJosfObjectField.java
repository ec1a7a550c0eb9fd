package nl.sellavik.test.action;

import josf.action.JosfObjectFieldOptions;

/** The JSON form of a sub-action's object-field options. */
public class ExposibleJosfObjectField
{
    public boolean hidden;
    public String label;

    public ExposibleJosfObjectField(JosfObjectFieldOptions options)
    {
        this.hidden = options.hidden();
        this.label = options.label();
    }
}
