package josf.packs;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.ObjectStrategy;

/**
 * Finds the action classes (annotated with JosfAction) and the object strategy classes (annotated
 * with JosfObjectStrategy) on the class path. The scan runs once.
 */
public class ActionPack {

    private static Map<String, Class<? extends BaseAction>> actionClasses;
    private static List<Class<ObjectStrategy>> objectStrategyClasses;

    @SuppressWarnings("unchecked")
    private static synchronized void scan() {
        if (actionClasses != null) return;
        try (ScanResult result = new ClassGraph().enableAnnotationInfo().acceptPackages("actions", "josf").scan()) {
            Map<String, Class<? extends BaseAction>> actions = new LinkedHashMap<>();
            result.getClassesWithAnnotation(JosfAction.class).loadClasses(BaseAction.class)
                    .forEach(type -> actions.put(type.getAnnotation(JosfAction.class).actionId(), type));
            objectStrategyClasses = result.getClassesWithAnnotation(JosfObjectStrategy.class).loadClasses().stream()
                    .map(type -> (Class<ObjectStrategy>) type)
                    .toList();
            actionClasses = actions;
        }
    }

    public static Stream<JosfAction> getActions() {
        scan();
        return actionClasses.values().stream().map(type -> type.getAnnotation(JosfAction.class));
    }

    /** The action class with this action id, or null when no pack has it. */
    public static Class<? extends BaseAction> getActionClass(String actionId) {
        scan();
        return actionClasses.get(actionId);
    }

    public static List<Class<ObjectStrategy>> getObjectStrategyClasses() {
        scan();
        return objectStrategyClasses;
    }
}
