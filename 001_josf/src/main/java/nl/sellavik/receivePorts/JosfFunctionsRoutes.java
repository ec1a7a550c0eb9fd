package nl.sellavik.receivePorts;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import nl.sellavik.test.data.functions.DataFunctions;
import nl.sellavik.test.data.functions.JosfFunction;

/** The test-data functions, such as ${today()}: the methods that carry JosfFunction. */
public class JosfFunctionsRoutes {

    public static List<Method> getJosfFunctions() {
        return Arrays.stream(DataFunctions.class.getDeclaredMethods())
                .filter(method -> method.isAnnotationPresent(JosfFunction.class))
                .toList();
    }
}
