// Stand-in for the platform's annotation that its process designer reads from a handler class.
package com.solsarel.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionHandlerDocumentation {
	String type() default "";

	boolean showAllFields() default true;
}
