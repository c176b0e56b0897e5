// Stand-in for CLIF's ExecutionContext, which no reachable registry serves: it only keeps the base
// directory it is given.
package org.objectweb.clif.util;

public class ExecutionContext {

    private static String baseDir;

    public static void init(String dir) {
	baseDir = dir;
    }
}
