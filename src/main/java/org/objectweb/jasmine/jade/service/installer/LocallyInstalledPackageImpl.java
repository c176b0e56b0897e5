/*
 * Represents one installed package for the Fractal deployment API: a Loader, the packages it
 * depends on, its description, a mark flag and a reference count. A package backed by an OSGi
 * bundle gets a loader that sends class and resource lookups to that bundle through the inner
 * ClassloaderDelegator, and unInstall removes that bundle. A package built from a
 * ClassLoaderWrapper has no bundle, so its unInstall does nothing. The count starts at 1, and the
 * installer raises it when another package reuses this one as a dependency.
 */
package org.objectweb.jasmine.jade.service.installer;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;

import org.objectweb.fractal.deployment.local.api.Loader;
import org.objectweb.fractal.deployment.local.api.LocallyInstalledPackage;
import org.objectweb.fractal.deployment.local.api.PackageDescription;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.ow2.jasmine.jade.fractal.julia.loader.ClassLoaderWrapper;

public class LocallyInstalledPackageImpl implements LocallyInstalledPackage
{
    private Loader loader = null;
    private List<LocallyInstalledPackage> dependencies = null;
    private PackageDescription packageDescription = null;
    private boolean isMarked = false;
    private Bundle bundle = null;
    /**
     * Counts users of this package; it starts at 1 for whoever created it.
     */
    private int referenceCounter = 1;

    public LocallyInstalledPackageImpl(ClassLoaderWrapper wrapper, List<LocallyInstalledPackage> dependencies, 
		    PackageDescription packageDescription)
    {
        this(wrapper, dependencies, packageDescription, false);
    }

    public LocallyInstalledPackageImpl(Bundle bundle,
        List<LocallyInstalledPackage> dependencies,
        PackageDescription packageDescription)
    {
        this(bundle, dependencies, packageDescription, false);
    }

    public LocallyInstalledPackageImpl(Bundle bundle,
        List<LocallyInstalledPackage> dependencies,
        PackageDescription packageDescription, boolean isMarked)
    {
        this.bundle = bundle;

        // The delegator gets an empty URL array, so it has no search path of its own and every
        // lookup goes through its overridden methods to the bundle.
        loader = new ClassLoaderWrapper(new ClassloaderDelegator(new URL[0], bundle));
        this.dependencies = dependencies;
        this.packageDescription = packageDescription;
        this.isMarked = isMarked;
    }

    public LocallyInstalledPackageImpl(ClassLoaderWrapper wrapper, List<LocallyInstalledPackage> dependencies,
        PackageDescription packageDescription,
        boolean isMarked)
    {
        loader = wrapper;
        this.dependencies = dependencies;
        this.packageDescription = packageDescription;
        this.isMarked = isMarked;
    } 
    
    public Loader getLoader()
    {
        return loader;
    }

    public List<LocallyInstalledPackage> getDependencies()
    {
        return dependencies;
    }

    public PackageDescription getPackageDescription()
    {
        return packageDescription;
    }

    public boolean isMarked()
    {
        return isMarked;
    }

    /**
     * A bundle that fails to uninstall is only printed; the reference counter and the dependency
     * list are not changed here either way.
     */
    public void unInstall()
    {
        if (bundle != null)
        {
            try
            {
                bundle.uninstall();
            }
            catch (BundleException e)
            {
                e.printStackTrace();
            }
        }
    }

    public int getReferenceCounter()
    {
        return referenceCounter;
    }

    public void increaseReferenceCounter()
    {
        referenceCounter++;
    }

    public void decreaseReferenceCounter()
    {
        // Extra decrements stop at 0, so the counter never goes negative.
        if(referenceCounter > 0)
        {
            referenceCounter--;
        }
    }

    public Bundle getBundle()
    {
        return bundle;
    }

    /**
     * A URLClassLoader whose loadClass, getResource and getResources all go straight to the
     * bundle, skipping parent delegation. Only the constructor taking a bundle is used in this
     * class.
     */
    class ClassloaderDelegator extends URLClassLoader
    {
        private Bundle bundle = null;
 
        public ClassloaderDelegator(URL[] urls)
        {
            super(urls);
        }
 
        public ClassloaderDelegator(URL[] urls, Bundle bundle)
        {
            super(urls);
            this.bundle = bundle;
        }
        public Class<?> loadClass(String name) throws ClassNotFoundException
        {
            // Both loadClass forms end in the bundle, so the resolve flag has no effect.
            return this.loadClass(name, false);
        }
 
        public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            return bundle.loadClass(name);
        }

        public URL getResource(String name) 
        {
            return bundle.getResource(name);
        }

        public Enumeration<URL> getResources(String name)
            throws IOException
        {
            return bundle.getResources(name);
        }
    }
}
