/* Stand-in for the alcina framework's ClasspathScanner: the LooseContext key of the extra class loaders to scan. */
package cc.alcina.framework.entity.util;

public class ClasspathScanner {
	public static final String CONTEXT_EXTRA_CLASSLOADERS = "ClasspathScanner.CONTEXT_EXTRA_CLASSLOADERS";
}
