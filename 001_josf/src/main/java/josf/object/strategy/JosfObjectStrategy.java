package josf.object.strategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a class's strategy, matched ignoring case with the text before "=". */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JosfObjectStrategy {
    String by();
}
