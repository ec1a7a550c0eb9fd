package josf.action;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** UI hints for the object field of a sub-action. */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface JosfObjectFieldOptions {
	boolean hidden() default false;

	String label() default "";
}
