/*
 * Serves the catalogue of actions as JSON over a Vert.x route. getListOfActions asks
 * getActionCollection for the data. getActionCollection reads the actions streamed by ActionPack
 * and sorts them by category. It expands each name alias into its own ExposableJosfAction, with
 * freshly copied sub-actions and options, then reorders the result by action pack and groups it by
 * pack name. The response body is one JSON object whose fields are pack names, each holding a list
 * of actions.
 */
package nl.sellavik.test.action;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.action.JosfAction;
import josf.packs.ActionPack;

public class TestActionTranslator
{
    public static void getListOfActionsV2(RoutingContext routingContext)
    {

    }

    /**
     * Always answers 200 with pretty-printed JSON; any exception from building the collection
     * escapes this handler before a response is written.
     */
    public static void getListOfActions(RoutingContext routingContext)
    {
        int returnStatus = 200;

        Map<String, List<ExposableJosfAction>> actionCollection = getActionCollection();

        // Encodes the map to a JSON string and parses it back as a JsonObject, so each pack name
        // becomes a top-level field.
        JsonObject actionPacks = new JsonObject(Json.encode(actionCollection));

        routingContext.response()
                .setStatusCode(returnStatus)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(actionPacks));
    }

    public static Map<String, List<ExposableJosfAction>> getActionCollection()
    {
        List<ExposableJosfAction> exposableJosfActions = new ArrayList<>();

        Stream<JosfAction> actions = ActionPack.getActions();


        // Category order set here survives the later pack sort, because Collections.sort is
        // stable, so actions within one pack stay ordered by category.
        List<JosfAction> sortedActions = actions.sorted(Comparator.comparing(JosfAction::category))
                .collect(Collectors.toList());

        sortedActions.forEach(
                action ->
                {
                    // to enable aliases, we need to unroll the names again.
                    for (String actionName : action.name())
                    {
                        // One mapped object per alias: an action with names {"a", "b"} yields two
                        // entries with the same actionId but separate sub-action lists.
                        ExposableJosfAction mappedAction = new ExposableJosfAction();
                        mappedAction.actionPack = action.actionPack();
                        mappedAction.category = action.category();
                        mappedAction.description = action.description();
                        mappedAction.extendedDescription = action.extendedDescription();
                        mappedAction.icon = action.icon();
                        mappedAction.name = actionName;
                        mappedAction.actionId = action.actionId();
                        mappedAction.requiresLicence = action.requiresLicence();
                        mappedAction.version = action.version();
                        mappedAction.subActions = new ArrayList<>();

                        Arrays.asList(action.subActions())
                                .forEach(
                                        subAction ->
                                        {
                                            ExposibleJosfSubAction mappedSubAction = new ExposibleJosfSubAction();
                                            mappedSubAction.name = subAction.name();
                                            mappedSubAction.subActionId = subAction.subActionId();
                                            mappedSubAction.description = subAction.description();
                                            mappedSubAction.extendedDescription = subAction.extendedDescription();
                                            // Both field wrappers are built from the sub-action's
                                            // own settings, so every mapped sub-action gets
                                            // non-null dataFieldOptions and objectFieldOptions
                                            // objects.
                                            mappedSubAction.dataFieldOptions = new ExposibleJosfDataField(
                                                    subAction.dataFieldOptions());
                                            mappedSubAction.objectFieldOptions = new ExposibleJosfObjectField(
                                                    subAction.objectFieldOptions());
                                            mappedSubAction.options = new ArrayList<>();

                                            Arrays.asList(subAction.options())
                                                    .forEach(
                                                            o ->
                                                            {
                                                                ExposableJosfActionOption actionOption = new ExposableJosfActionOption();
                                                                actionOption.description = o.description();
                                                                actionOption.name = o.name();
                                                                // Only the simple class name is exposed, e.g. a
                                                                // String option type becomes "String".
                                                                actionOption.type = o.type().getSimpleName();
                                                                actionOption.initialValue = o.initialValue();
                                                                mappedSubAction.options.add(actionOption);
                                                            });
                                            mappedAction.subActions.add(mappedSubAction);
                                        });
                        exposableJosfActions.add(mappedAction);
                    }
                });

        // Packs listed here come first in this order; their position in the list is the sort rank.
        List<String> customOrder = List.of("Web browser actions", "API call actions", "Database actions");
        Comparator<ExposableJosfAction> customComparator = (item1, item2) ->
        {
            Map<String, Integer> orderMap = new HashMap<>();
            for (int i = 0; i < customOrder.size(); i++)
            {
                orderMap.put(customOrder.get(i), i);
            }

            // Get the ordering values for item1 and item2
            Integer index1 = orderMap.get(item1.actionPack());
            Integer index2 = orderMap.get(item2.actionPack());

            // If an item is not in the custom order list, assign it a high value
            if (index1 == null)
            {
                index1 = Integer.MAX_VALUE;
            }
            if (index2 == null)
            {
                index2 = Integer.MAX_VALUE;
            }

            // Integer.compareTo is used rather than subtraction, which would overflow when one
            // side is MAX_VALUE.
            return index1.compareTo(index2);
        };

        // Sort the list using the custom comparator
        Collections.sort(exposableJosfActions, customComparator);

        // The LinkedHashMap keeps pack keys in first-seen order, so map order matches the custom
        // sort; a null actionPack makes groupingBy throw NullPointerException.
        return exposableJosfActions.stream()
                .collect(Collectors.groupingBy(ExposableJosfAction::actionPack, LinkedHashMap::new, Collectors.toList()));
    }
}
