/*
 * Turns a string such as "xpath=//a" into an ObjectStrategy. It picks the first class from
 * ActionPack whose JosfObjectStrategy annotation has a matching by value, ignoring case, builds it
 * through its public no-argument constructor and hands it the whole original string.
 */
package josf.object.strategy;

import java.lang.reflect.InvocationTargetException;

import josf.packs.ActionPack;

public class ObjectStrategyParser {

    public ObjectStrategy parse(String strategyLocation) {
        // Only the text before the first '=' is the key; with no '=' the whole string is used.
        String strategy = strategyLocation.split("=")[0];
        for (Class<ObjectStrategy> objectStrategyClass : ActionPack.getObjectStrategyClasses()) {
            JosfObjectStrategy annotation = objectStrategyClass.getAnnotation(JosfObjectStrategy.class);
            if (annotation.by().equalsIgnoreCase(strategy)) {
                try {
                    ObjectStrategy objectStrategy = objectStrategyClass.getConstructor().newInstance();
                    objectStrategy.setStrategyLocation(strategyLocation);
                    return objectStrategy;
                } catch (NoSuchMethodException | InstantiationException | IllegalAccessException |
                         InvocationTargetException constructionException) {
                    throw new IllegalArgumentException(String.format("Inaccessible class `%s`", objectStrategyClass.getName()));
                }
            }
        }
        throw new IllegalArgumentException(String.format("Strategy `%s` not found", strategy));
    }
}
