/*
 * Plain data holder for one exposed action under a single name, filled field by field by the
 * translator and serialized to JSON by public field name.
 */
package nl.sellavik.test.action;

import java.util.List;

public class ExposableJosfAction
{
    public String name;
    public String actionId;
    public boolean requiresLicence;
    public List<ExposibleJosfSubAction> subActions;
    public String description;
    public String extendedDescription;
    public String actionPack;
    public String category;
    public int version;
    public String icon;


    /**
     * Accessor used by the translator as both the sort key and the grouping key.
     */
    public String actionPack()
    {
        return actionPack;
    }
}
