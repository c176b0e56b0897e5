// Stand-in for Fractal's deployment API, which no reachable registry serves: a package's loader.
package org.objectweb.fractal.deployment.local.api;

public interface Loader
{
    Class<?> loadClass(String name) throws ClassNotFoundException;
}
