package org.objectweb.jasmine.jade.util;

/**
 * A failure of a platform service that its caller must handle.
 */
public class JadeException extends Exception {
}
