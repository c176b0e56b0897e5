package org.objectweb.jasmine.jade.util;

/**
 * Prints the platform's messages on the standard output.
 */
public class Logger {

    public static void println(String message) {
	System.out.println(message);
    }

    /**
     * Prints the message only when the flag is true.
     */
    public static void println(boolean print, String message) {
	if (print) {
	    println(message);
	}
    }
}
