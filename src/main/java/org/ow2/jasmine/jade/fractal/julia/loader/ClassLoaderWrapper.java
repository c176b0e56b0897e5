/*
 * Adapts a class loader to the Loader interface by delegating loadClass; a null loader fails with
 * NullPointerException on the first call.
 */
package org.ow2.jasmine.jade.fractal.julia.loader;

import org.objectweb.fractal.deployment.local.api.Loader;

/**
 * A package loader that loads through a class loader.
 */
public class ClassLoaderWrapper implements Loader
{
    private ClassLoader classLoader = null;

    public ClassLoaderWrapper(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
        return classLoader.loadClass(name);
    }
}
