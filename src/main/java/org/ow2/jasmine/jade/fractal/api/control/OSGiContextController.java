package org.ow2.jasmine.jade.fractal.api.control;

import org.objectweb.fractal.api.Component;
import org.osgi.framework.BundleContext;

/**
 * Gives a component the OSGi bundle context it runs in.
 */
public interface OSGiContextController
{
    void setBundleContext(BundleContext bc);

    BundleContext getBundleContext();

    void addBundleId(Component cptr, long bundleId);

    long getBundleId(Component cptr);
}
