// Stand-in for the platform's annotation that its process designer reads from a handler field.
package com.solsarel.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.solsarel.util.annotations.enums.ActionHandlerFieldType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ActionHandlerField {
	boolean mandatory() default false;

	ActionHandlerFieldType renderAs() default ActionHandlerFieldType.TEXT;
}
