/*
 * Public-field holder for one sub-action, carrying its option list and its data- and object-field
 * settings for JSON output.
 */
package nl.sellavik.test.action;

import java.util.List;

public class ExposibleJosfSubAction
{

    public String name;
    public String subActionId;
    public String description;
    public String extendedDescription;
    public List<ExposableJosfActionOption> options;
    public ExposibleJosfDataField dataFieldOptions;
    public ExposibleJosfObjectField objectFieldOptions;
}
