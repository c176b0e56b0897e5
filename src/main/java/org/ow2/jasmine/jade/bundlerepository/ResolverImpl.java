package org.ow2.jasmine.jade.bundlerepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.felix.bundlerepository.LocalRepositoryImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;

/**
 * Felix's OBR resolver, which also reports the bundles that a deployment installed or rests on.
 */
public class ResolverImpl extends org.apache.felix.bundlerepository.ResolverImpl
{
    private BundleContext context = null;

    public ResolverImpl(BundleContext context, RepositoryAdmin admin)
    {
        super(context, admin);
        this.context = context;
    }

    /**
     * Deploys as deploy(start) does, then returns, each once, the bundle of every resource added or
     * required, and every other installed bundle (the framework's aside) that meets a requirement
     * of those resources: Felix's resolver leaves those out of the required resources.
     */
    public synchronized List<Bundle> deployAndSaveDependencies(boolean start)
    {
        deploy(start);

        List<Resource> deployed = new ArrayList<Resource>(Arrays.asList(getAddedResources()));
        deployed.addAll(Arrays.asList(getRequiredResources()));
        List<Bundle> bundles = new ArrayList<Bundle>();
        LocalRepositoryImpl local = new LocalRepositoryImpl(context);
        for (Resource installed : local.getResources())
        {
            Bundle bundle = ((LocalRepositoryImpl.LocalResourceImpl) installed).getBundle();
            if (bundle.getBundleId() != 0 && isDeployedOrRequired(installed, deployed))
            {
                bundles.add(bundle);
            }
        }
        local.dispose();
        return bundles;
    }

    /**
     * Tells whether the installed resource is one of the deployed ones, or meets one of their
     * requirements.
     */
    private boolean isDeployedOrRequired(Resource installed, List<Resource> deployed)
    {
        for (Resource resource : deployed)
        {
            if (resource.getSymbolicName().equals(installed.getSymbolicName())
                && resource.getVersion().equals(installed.getVersion()))
            {
                return true;
            }
            for (Requirement requirement : resource.getRequirements())
            {
                for (Capability capability : installed.getCapabilities())
                {
                    if (requirement.isSatisfied(capability))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
