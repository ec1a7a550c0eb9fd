package nl.sellavik.test.action;

import josf.action.JosfDataFieldOptions;

/** The JSON form of a sub-action's data-field options. */
public class ExposibleJosfDataField
{
    public boolean hidden;
    public String label;

    public ExposibleJosfDataField(JosfDataFieldOptions options)
    {
        this.hidden = options.hidden();
        this.label = options.label();
    }
}
