/* Stand-in for the alcina framework's registration annotation: marks a class to be registered under the given types. */
package cc.alcina.framework.common.client.logic.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Registration {
	Class[] value();
}
