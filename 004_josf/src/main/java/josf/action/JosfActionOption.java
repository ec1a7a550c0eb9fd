package josf.action;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A named, typed sub-action option. Its initial value is the default that getOption returns.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface JosfActionOption {
	String name();

	String description();

	String initialValue();

	Class<?> type();
}
