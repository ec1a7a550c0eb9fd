package josf.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import josf.model.base.AUTType;

/**
 * <p>
 * Annotation to <b>JO</b>SF <b>AC</b>TION performers
 * </p>
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JosfAction {
	/** Action name in each supported language */
	String[] name();

	/** Unique (cross-modules) action identifier */
	String actionId();

	/** Action icon identifier */
	String icon() default "";

	/** Action category */
	String category();

	/** Action description focusing on when to use it */
	String description();

	/**
	 * Action description focusing on the details and contextual hints
	 */
	String extendedDescription() default "";

	/** Action pack, feature, or category, whatever you want to call it */
	String actionPack();

	/** Action variations where only the chosen subaction is displayed */
	JosfSubAction[] subActions() default {};

	/** Action tags */
	String[] tags() default {};

	/** Whether or not the action requires a licence */
	boolean requiresLicence() default false;

	/**
	 * Defaults to 1 when an action class leaves it unset.
	 */
	int version() default 1;
	
	/**
	 * Action classes that don't set a type count as WEB_BROWSER actions.
	 */
	AUTType type() default AUTType.WEB_BROWSER;
}
