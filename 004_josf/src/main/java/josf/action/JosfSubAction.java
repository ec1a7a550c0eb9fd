package josf.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Annotation to <b>JO</b>SF action definition <b>SUB ACTION</b>
 * </p>
 * <p>
 * Placed on a <b>Field</b> in the main action class
 * </p>
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JosfSubAction {
	/** Subaction name */
	String name();

	/** Unique (cross-modules) subaction identifier */
	String subActionId();

	/** Subaction description that only makes sense in context of mother action */
	String description();

	/**
	 * Subaction description focusing on the details and contextual hints
	 */
	String extendedDescription() default "";

	/** Subaction options */
	JosfActionOption[] options() default {};

	/** Subaction data options */
	JosfDataFieldOptions dataFieldOptions() default @JosfDataFieldOptions;
	
	/** Subaction object options */
	JosfObjectFieldOptions objectFieldOptions() default @JosfObjectFieldOptions;
}
