/*
 * Starts an embedded OSGi framework and installs Config Admin and the shell as bundles taken from
 * the class path. It then registers the OBR repository admin and starts the installer, the CLIF
 * registry and the CLIF server, in that order. main installs each argument as a package, prints
 * its bundle and dependencies, and blocks until the framework stops. A shutdown hook stops the
 * three components in reverse order, then the framework.
 */
package org.objectweb.jasmine.jade.osgi;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.objectweb.fractal.deployment.local.api.LocallyInstalledPackage;
import org.objectweb.fractal.deployment.local.api.PackageDescription;
import org.objectweb.jasmine.jade.service.clif.registry.Registry;
import org.objectweb.jasmine.jade.service.clif.server.Server;
import org.objectweb.jasmine.jade.service.installer.LocallyInstalledPackageImpl;
import org.objectweb.jasmine.jade.service.installer.osgi.OSGiInstallerImpl;
import org.objectweb.jasmine.jade.util.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.obr.RepositoryAdmin;
import org.ow2.jasmine.jade.bundlerepository.RepositoryAdminImpl;
import org.ungoverned.osgi.service.shell.ShellService;

/**
 * The start: hosts the components in an embedded OSGi framework, installs the packages named as
 * arguments, prints them, and stops everything on shutdown.
 */
public class Launcher {

    /**
     * Indexed by the bit position of an OSGi bundle state, which is a single bit: ACTIVE is 0x20,
     * numberOfTrailingZeros gives 5, hence "ACTIVE".
     */
    private static final String[] STATES = {
	"UNINSTALLED", "INSTALLED", "RESOLVED", "STARTING", "STOPPING", "ACTIVE"};

    /**
     * Package-private, so the tests in this package read these directly; framework stays null
     * until start() creates it.
     */
    Framework framework = null;
    OSGiInstallerImpl installer = new OSGiInstallerImpl();
    Registry registry = new Registry();
    Server server = new Server();

    /**
     * Starts the framework with Config Admin, the shell and the OBR repository admin, then the
     * installer, the CLIF registry and the CLIF server.
     */
    public static Launcher start() throws Exception {
	// Defaults are set only when absent, so a value given with -D wins.
	if (System.getProperty("fractal.provider") == null) {
	    System.setProperty("fractal.provider", "org.objectweb.fractal.julia.Julia");
	}
	if (System.getProperty("julia.config") == null) {
	    System.setProperty("julia.config", "julia-bundled.cfg");
	}

	// The service packages come from the class path, so their services cast to its classes.
	Map<String, String> config = new HashMap<String, String>();
	// Wipes the framework's storage on its first init, so bundles left by an earlier run are not
	// reloaded.
	config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
	config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.0,"
	    + "org.ungoverned.osgi.service.shell;version=1.0.0,org.apache.felix.shell;version=1.0.0");
	Launcher launcher = new Launcher();
	// Uses the first FrameworkFactory found on the class path; with none, next() throws
	// NoSuchElementException.
	launcher.framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
	launcher.framework.start();

	BundleContext context = launcher.framework.getBundleContext();
	for (Class<?> service : new Class<?>[] {ConfigurationAdmin.class, ShellService.class}) {
	    // Takes the location of the jar that holds each service class and installs and starts that
	    // jar as a bundle.
	    String jar = service.getProtectionDomain().getCodeSource().getLocation().toString();
	    context.installBundle(jar).start();
	}
	context.registerService(RepositoryAdmin.class.getName(), new RepositoryAdminImpl(context), null);

	// The bundle context is given before startFc, and the components start in the order the
	// shutdown hook reverses.
	launcher.installer.setBundleContext(context);
	launcher.installer.startFc();
	launcher.registry.startFc();
	launcher.server.startFc();
	return launcher;
    }

    public static void main(String[] args) throws Exception {
	final Launcher launcher = start();
	Runtime.getRuntime().addShutdownHook(new Thread() {
	    public void run() {
		try {
		    // If one stop throws, the later ones are skipped and the trace is printed.
		    launcher.server.stopFc();
		    launcher.registry.stopFc();
		    launcher.installer.stopFc();
		    launcher.framework.stop();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	});
	// Each argument is a package ID, installed with an empty property map.
	for (String packageID : args) {
	    LocallyInstalledPackage pkg = launcher.installer.install(
		new PackageDescription(packageID, new HashMap<String, String>()));
	    Logger.println("[Launcher] " + packageID + ": " + describe(pkg));
	    if (pkg.getDependencies() != null) {
		for (LocallyInstalledPackage dependency : pkg.getDependencies()) {
		    Logger.println("[Launcher]   depends on " + describe(dependency));
		}
	    }
	}
	// A timeout of 0 waits with no limit.
	launcher.framework.waitForStop(0);
    }

    /**
     * The package's bundle with its state, whether it is marked and its reference counter.
     */
    private static String describe(LocallyInstalledPackage pkg) {
	// The cast throws ClassCastException for a package of another class; a line reads like "libC
	// ACTIVE, marked, references 2".
	Bundle bundle = ((LocallyInstalledPackageImpl) pkg).getBundle();
	return (bundle == null ? "no bundle"
		: bundle.getSymbolicName() + " " + STATES[Integer.numberOfTrailingZeros(bundle.getState())])
	    + (pkg.isMarked() ? ", marked" : "") + ", references " + pkg.getReferenceCounter();
    }
}
