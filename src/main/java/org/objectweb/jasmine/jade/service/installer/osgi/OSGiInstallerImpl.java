/*
 * Installs packages as OSGi bundles taken from an OBR repository and keeps track of them as
 * LocallyInstalledPackage objects. setBundleContext must run first: it stores the context and
 * looks up the RepositoryAdmin, and startFc then fetches the shell and Configuration Admin
 * services from that context. install finds a package by its presentation name and picks the
 * newest version. It then resolves and deploys the package with its dependencies, merges the
 * package properties into Config Admin, and lists the bundle and any new dependency bundles so
 * later installs reuse them. uninstall removes a single package and leaves its dependencies alone.
 */
package org.objectweb.jasmine.jade.service.installer.osgi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.control.IllegalLifeCycleException;
import org.objectweb.fractal.api.control.LifeCycleController;
import org.objectweb.fractal.deployment.local.api.LocallyInstalledPackage;
import org.objectweb.fractal.deployment.local.api.PackageDescription;
import org.objectweb.jasmine.jade.service.installer.LocallyInstalledPackageImpl;
import org.objectweb.jasmine.jade.util.JadeException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Resolver;
import org.osgi.service.obr.Resource;
import org.ow2.jasmine.jade.bundlerepository.ResolverImpl;
import org.ow2.jasmine.jade.fractal.api.control.OSGiContextController;
import org.ow2.jasmine.jade.fractal.julia.loader.ClassLoaderWrapper;
import org.ungoverned.osgi.service.shell.ShellService;

public class OSGiInstallerImpl implements
    OSGiInstaller, OSGiContextController, LifeCycleController{

    // Internal variables
    private boolean started = false;
    private ShellService shell = null;
    private ConfigurationAdmin configAdmin = null;
    private BundleContext bundleContext;    	
    /**
     * Holds every package this installer has created, both requested ones and dependencies;
     * install searches it by description and by bundle to reuse entries.
     */
    private List<LocallyInstalledPackage> installedPkgs = new ArrayList<LocallyInstalledPackage>();
    private RepositoryAdmin repoService = null;

    //---------------------------------------------------------
    // Specific methods
    //---------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String getFcState(){
	return started ? "STARTED" : "STOPPED";
    }

    /**
     * {@inheritDoc}
     */
    public void startFc()
	throws IllegalLifeCycleException {

	// Unlike the CLIF components, a second start or a second stop throws instead of being ignored.
	if(!started) {
	    getShellService();
	    getConfigAdmin();
	    started = true;
	}else{
	    throw new IllegalLifeCycleException("[OSGI] already started");
	}
    }

    /**
     * {@inheritDoc}
     */
    public void stopFc()
	throws IllegalLifeCycleException {
	if(started) {     
	    org.objectweb.jasmine.jade.util.Logger.println(true, "[OSGI] deamon stopped");
	    started = false;
	}else{
	    throw new IllegalLifeCycleException("[OSGI] already stopped");
	}
    }

    public void addBundleId(Component cptr, long bundleId){
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }
	
    /**
     * No bundle ids are recorded per component, so this returns 0 for any component.
     */
    public long getBundleId(Component cptr){
        return 0;
    }
	/**
	 * A RepositoryAdmin service must already be registered, because install uses repoService and
	 * this is the only place it is set.
	 */
	public void setBundleContext(BundleContext bc) {
	    bundleContext = bc;
	    ServiceReference obrServiceRef = bundleContext.
              getServiceReference(RepositoryAdmin.class.getName());
            repoService = (RepositoryAdmin) 
              bundleContext.getService(obrServiceRef);
	}

    /**
     * mark is stored on the new package and isStart is passed on to deployment. If a listed
     * package has an equal description, that package is returned as it is: its mark and reference
     * count are not changed.
     */
    private LocallyInstalledPackage install(PackageDescription packageDescription, boolean mark, boolean isStart)
    {
         LocallyInstalledPackage result = null;

         Iterator<LocallyInstalledPackage> iter = installedPkgs.iterator();

	 while(iter.hasNext())
         {
            result = iter.next();
            if(packageDescription.equals(result.getPackageDescription()))
            {
                return result;
            }
         }

         String resourceName = packageDescription.getPackageID();

         Resolver resolver = repoService.resolver();
         // The package id is matched against the repository's presentation name; for example, id
         // foo gives the filter (presentationname=foo).
         String filterExpr = "(presentationname="+resourceName+")";
         Resource[] rsrcs = repoService.discoverResources(filterExpr);

 	 // A null or empty result gives null here, which is reported as an IllegalArgumentException.
 	 Resource resource = selectNewestVersion(rsrcs);
         if(resource == null)
         {
             throw new IllegalArgumentException("[OSGI] no resource named " + resourceName);
         }

         List<Bundle> dependencyBundles = null;
         Bundle bundle = null;

         try
         {
            resolver.add(resource);

            if(!resolver.resolve())
            {
                throw new IllegalStateException("[OSGI] cannot resolve " + resourceName);
            }

            List<Bundle> dependencyCandidates = null;
            // Only ResolverImpl returns the bundles it deployed. With any other resolver the list
            // stays null, so bundle stays null and the package falls back to the installer's own
            // class loader below.
            if(resolver instanceof ResolverImpl)
            {
                dependencyCandidates = ((ResolverImpl)resolver).deployAndSaveDependencies(isStart);
            }
            else
            {
                resolver.deploy(isStart);
            }

            if(dependencyCandidates != null && dependencyCandidates.size() > 0)
            {
                    // The deployed bundle whose Bundle-Name equals the package id is the package
                    // itself. Taking it out of the list leaves only the dependency bundles.
                    bundle = getBundleFromList(dependencyCandidates, resourceName);
                    dependencyCandidates.remove(bundle);
                
                    dependencyBundles = dependencyCandidates;
            }
         }
         catch (Exception e)
         {
             // A resolve or deploy failure aborts the install; nothing is configured or listed.
             throw new IllegalStateException("[OSGI] could not install " + resourceName, e);
         }

         String resourceSymbolicName = resource.getSymbolicName();
         Configuration config = null;
         try
         {
           // The configuration is keyed by the resource's symbolic name, with a null location.
           // Without Config Admin, or when it fails here, the configuration step is skipped.
           config = (configAdmin == null) ? null : configAdmin.getConfiguration(resourceSymbolicName, null);
         }
         catch (IOException e)
         {
           e.printStackTrace();
         }

         Map<String, ?> pkgProps = packageDescription.getPackageProperties();      

         // Existing configuration properties are kept, and package properties overwrite keys of
         // the same name; a value that is not a String fails the cast, is printed and is skipped.
         Dictionary props = (config == null) ? null : config.getProperties();
         if(props == null)
         {
            props = new Properties();
         }
         if(pkgProps != null && pkgProps.keySet().size() > 0)
         {
             Iterator<String> it = pkgProps.keySet().iterator(); 
             while(it.hasNext())
             {
                 String key = it.next();
                 try
                 {        
                     props.put(key, (String)pkgProps.get(key));
                 }
                 catch(Exception e)
                 {
                     e.printStackTrace();
                 }
             }
         }
         
         try
         {
            if(config != null)
            {
               // Without a configuration, the merged properties are built but never stored.
               config.update(props);
            }
         }
         catch (IOException e)
         {
           e.printStackTrace();
         }
          
         // Each dependency bundle already wrapped in installedPkgs is shared and its counter
         // raised. Otherwise a new package with no description and a count of 1 is created and
         // listed, so the next install that needs the same bundle shares it.
         if(bundle != null)
         {
           List<LocallyInstalledPackage> dependencies = new ArrayList<LocallyInstalledPackage>();
           // create the corresponding dependencies
           Iterator<Bundle> it = dependencyBundles.iterator();
           while(it.hasNext())
           {
               Bundle b = it.next();
               boolean dependencyAlreadyCreated = false;
               Iterator<LocallyInstalledPackage> itr = installedPkgs.iterator();
               while(itr.hasNext())
               {
                   LocallyInstalledPackage dependencyCandidate = itr.next();
                   if(b.equals(((LocallyInstalledPackageImpl)dependencyCandidate).getBundle()))
                   {
                       dependencies.add(dependencyCandidate);
                       dependencyCandidate.increaseReferenceCounter();
                       dependencyAlreadyCreated = true;
                   }
               }
               if(!dependencyAlreadyCreated)
               {
                   String bundleName = b.getHeaders().get("Bundle-Name");
                   boolean isJadenodeOrJadeboot = "jadenode".equals(bundleName) 
                                                  || "jadeboot".equals(bundleName);
                   LocallyInstalledPackage dep = null;
                   if(isJadenodeOrJadeboot)
                   {
                       // setting this dependency is as the root bundle 
                       // it won't be mark for uninstallation
                       dep = new LocallyInstalledPackageImpl(b, null, null, true);
                   }
                   else
                   {
                       dep = new LocallyInstalledPackageImpl(b, null, null, false);
                   }
                   installedPkgs.add(dep);
                   dependencies.add(dep);
               }
           }

           // create the result
           result = new LocallyInstalledPackageImpl(bundle,
               dependencies, packageDescription, mark);
         }
         else
         {
             // TODO if the bundle is not deployable, what do we have to do?
             result = new LocallyInstalledPackageImpl(
                 new ClassLoaderWrapper(this.getClass().getClassLoader()),
                 null, packageDescription, mark);
         }

         // The result is listed as well, so installing an equal description again returns this
         // same object.
         installedPkgs.add(result);
         return result;
    }

    public LocallyInstalledPackage install(PackageDescription packageDescription, boolean isStart)
    {
        return install(packageDescription, false, isStart);
    }

    public LocallyInstalledPackage installAndMark(PackageDescription packageDescription, boolean isStart)
    {
        return install(packageDescription, true, isStart);
    }

    public LocallyInstalledPackage installAndMark(PackageDescription packageDescription)
    {
        return install(packageDescription, true, true);
    }

    public LocallyInstalledPackage install(PackageDescription packageDescription)
    {
        return install(packageDescription, false, true);
    }

    /**
     * Only the package's own bundle is uninstalled and its entry dropped; dependency entries and
     * their counters stay as they are.
     */
    public void uninstall(LocallyInstalledPackage cmpPkg)
    throws JadeException
    {
        cmpPkg.unInstall();
        installedPkgs.remove(cmpPkg);
    }

    public LocallyInstalledPackage[] getInstalledPackages()
    {
        // Returns a copy of the list as an array, so callers cannot change installedPkgs through
        // it.
        return installedPkgs.toArray(new LocallyInstalledPackage[0]);
    }

    private void getShellService()
	{
		try {
			// Only the first matching reference is used; when there is none, shell stays null and
			// startFc still completes.
			ServiceReference[] shellRef = bundleContext.getServiceReferences(ShellService.class.getName(), null);			
			if (shellRef == null) {
				System.out.println("No shell service is available.");
				return;
			}
			shell = (ShellService) bundleContext.getService(shellRef[0]);
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
	}

	
	private void getConfigAdmin()
	{
		try {
			// When no ConfigurationAdmin is found, configAdmin stays null and install skips the
			// configuration step.
			ServiceReference[] cmRef = bundleContext.getServiceReferences(ConfigurationAdmin.class.getName(), null);
			if (cmRef == null) {
				System.out.println("No ConfigAdmin service available.");
				return;
			}
			configAdmin = (ConfigurationAdmin) bundleContext.getService(cmRef[0]);
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
	}

    /**
     * Keeps the first resource whose version is strictly higher than every earlier one, so ties go
     * to the earlier entry: versions 1.0, 2.0, 2.0 select index 1. A null or empty array gives
     * null.
     */
    private Resource selectNewestVersion(Resource[] resources)
    {
        int idx = -1;

        Version v = null;
        for (int i = 0; resources != null && i < resources.length; i++)
        {
            if (i == 0)
            {
                idx = 0;
                v = resources[i].getVersion();
            }
            else
            {
                Version vtmp = resources[i].getVersion();
                if (vtmp.compareTo(v) > 0)
                {
                    idx = i;
                    v = vtmp;
                }
            }
        }

        return (idx < 0) ? null : resources[idx];
    }

    /**
     * Returns the first bundle whose Bundle-Name header equals the given name, or null when none
     * does.
     */
    private Bundle getBundleFromList(List<Bundle> list, String bundleName)
    {
        Iterator<Bundle> it = list.iterator();
        while(it.hasNext())
        {
            Bundle b = it.next();
            if(bundleName.equals(b.getHeaders().get("Bundle-Name")))
            {
                return b;
            }
        }
        return null;
    }
// end of OSGiInstallerImpl
}
