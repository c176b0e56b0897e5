package org.ow2.jasmine.jade.bundlerepository;

import org.osgi.framework.BundleContext;
import org.osgi.service.obr.Resolver;

/**
 * Felix's OBR repository admin, whose resolver also reports the bundles it deployed.
 */
public class RepositoryAdminImpl extends org.apache.felix.bundlerepository.RepositoryAdminImpl
{
    private BundleContext context = null;

    public RepositoryAdminImpl(BundleContext context)
    {
        super(context);
        this.context = context;
    }

    public synchronized Resolver resolver()
    {
        return new ResolverImpl(context, this);
    }
}
