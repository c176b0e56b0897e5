/*
 * Writes seven bundle jars into a temporary directory, with an OBR repository.xml that describes
 * them, points obr.repository.url at it, and starts the launcher once on a free port. The tests
 * then drive the installer on those bundles: version choice, Config Admin merging, shared and
 * counted dependencies, marking and uninstall. They also cover refusal of unknown or unresolvable
 * packages, class loading from a bundle and life-cycle checks. All tests share one launcher, so a
 * package installed by one stays installed for the others.
 */
package org.objectweb.jasmine.jade.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.fractal.api.control.IllegalLifeCycleException;
import org.objectweb.fractal.deployment.local.api.LocallyInstalledPackage;
import org.objectweb.fractal.deployment.local.api.PackageDescription;
import org.objectweb.jasmine.jade.service.installer.LocallyInstalledPackageImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The installer on bundles of a small OBR repository that the test writes, started as the
 * launcher starts it.
 */
public class OSGiInstallerTest {

    /** A class that only pkgD's bundle holds for the loader case. */
    public static class Payload {
    }

    private static Launcher launcher;
    private static File dir;
    /**
     * Accumulates one resource element per bundle() call; start() appends the closing tag before
     * writing the file.
     */
    private static StringBuilder repository = new StringBuilder("<repository name='test'>\n");

    /**
     * Writes a bundle named name (its symbolic and Bundle-Name) and its resource in the repository.
     */
    private static void bundle(String name, String version, String exported, String imported, Class<?> content)
	throws Exception {
	Manifest manifest = new Manifest();
	Attributes attributes = manifest.getMainAttributes();
	attributes.putValue("Manifest-Version", "1.0");
	attributes.putValue("Bundle-ManifestVersion", "2");
	attributes.putValue("Bundle-SymbolicName", name);
	attributes.putValue("Bundle-Name", name);
	attributes.putValue("Bundle-Version", version);
	// For instance pkgA and 1.0.0 give pkgA-1.0.0.jar, whose file URI becomes the resource's uri.
	File jar = new File(dir, name + "-" + version + ".jar");
	repository.append("<resource id='" + name + "/" + version + "' symbolicname='" + name
	    + "' presentationname='" + name + "' version='" + version + "' uri='" + jar.toURI() + "'>\n");
	if (exported != null) {
	    attributes.putValue("Export-Package", exported);
	    // exported is taken as one package name, so only a single export fits one capability.
	    repository.append("<capability name='package'><p n='package' v='" + exported + "'/></capability>\n");
	}
	if (imported != null) {
	    attributes.putValue("Import-Package", imported);
	    // Each comma-separated import becomes its own requirement: "lib.c,jade.node" gives filters
	    // (package=lib.c) and (package=jade.node); names are not trimmed.
	    for (String pkg : imported.split(",")) {
		repository.append("<require name='package' filter='(package=" + pkg + ")'>" + pkg + "</require>\n");
	    }
	}
	repository.append("</resource>\n");
	try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
	    if (content != null) {
		// Payload's name turns into
		// org/objectweb/jasmine/jade/osgi/OSGiInstallerTest$Payload.class, the same path in the
		// jar as on the class path.
		String path = content.getName().replace('.', '/') + ".class";
		out.putNextEntry(new JarEntry(path));
		try (InputStream in = content.getClassLoader().getResourceAsStream(path)) {
		    in.transferTo(out);
		}
	    }
	}
    }

    @BeforeClass
    public static void start() throws Exception {
	dir = Files.createTempDirectory("obr").toFile();
	// libC and jadenode export what the others import; pkgA comes in two versions, pkgB imports
	// both exports, pkgD carries Payload and pkgE imports a package no bundle exports.
	bundle("libC", "1.0.0", "lib.c", null, null);
	bundle("jadenode", "1.0.0", "jade.node", null, null);
	bundle("pkgA", "1.0.0", null, "lib.c", null);
	bundle("pkgA", "2.0.0", null, "lib.c", null);
	bundle("pkgB", "1.0.0", null, "lib.c,jade.node", null);
	bundle("pkgD", "1.0.0", null, null, Payload.class);
	bundle("pkgE", "1.0.0", null, "lib.missing", null);
	File xml = new File(dir, "repository.xml");
	Files.write(xml.toPath(), repository.append("</repository>\n").toString().getBytes("UTF-8"));
	// Set before Launcher.start, which creates the repository admin.
	System.setProperty("obr.repository.url", xml.toURI().toString());
	ServerSocket socket = new ServerSocket(0);
	System.setProperty("jade.registry.port", String.valueOf(socket.getLocalPort()));
	socket.close();
	launcher = Launcher.start();
    }

    private static Bundle bundleOf(LocallyInstalledPackage pkg) {
	return ((LocallyInstalledPackageImpl) pkg).getBundle();
    }

    @Test
    public void installSharesDependenciesThenUninstalls() throws Exception {
	BundleContext context = launcher.framework.getBundleContext();
	ConfigurationAdmin configAdmin = (ConfigurationAdmin) context.getService(
	    context.getServiceReference(ConfigurationAdmin.class.getName()));
	// Config Admin already holds a=1 and b=2 under the PID pkgA before the install.
	Dictionary<String, Object> stored = new Hashtable<String, Object>();
	stored.put("a", "1");
	stored.put("b", "2");
	configAdmin.getConfiguration("pkgA", null).update(stored);

	Map<String, Object> properties = new HashMap<String, Object>();
	properties.put("b", "3");
	properties.put("n", 5);
	LocallyInstalledPackage a = launcher.installer.install(new PackageDescription("pkgA", properties));
	// Of the two pkgA versions the install is expected to take 2.0.0 and start it.
	assertEquals(new Version("2.0.0"), bundleOf(a).getVersion());
	assertEquals(Bundle.ACTIVE, bundleOf(a).getState());
	assertFalse(a.isMarked());
	assertEquals(1, a.getDependencies().size());
	LocallyInstalledPackage c = a.getDependencies().get(0);
	assertEquals("libC", bundleOf(c).getSymbolicName());
	// Stored {a=1, b=2} plus given {b=3, n=5} is expected to yield a=1 and b=3, with no n.
	Dictionary<String, Object> merged = configAdmin.getConfiguration("pkgA", null).getProperties();
	assertEquals("1", merged.get("a"));
	assertEquals("3", merged.get("b"));
	assertNull(merged.get("n"));
	// Installing an equal description again is expected to return the same package object.
	assertSame(a, launcher.installer.install(new PackageDescription("pkgA", properties)));

	// pkgB shares libC, which is already installed, and rests on jadenode.
	LocallyInstalledPackage b = launcher.installer.installAndMark(
	    new PackageDescription("pkgB", new HashMap<String, Object>()));
	assertTrue(b.isMarked());
	assertEquals(Bundle.ACTIVE, bundleOf(b).getState());
	// pkgB is expected to depend on libC (the same object as pkgA's dependency) and on jadenode,
	// with libC's counter then at 2 and only jadenode marked.
	assertEquals(2, b.getDependencies().size());
	assertTrue(b.getDependencies().contains(c));
	assertEquals(2, c.getReferenceCounter());
	for (LocallyInstalledPackage dependency : b.getDependencies()) {
	    assertEquals("jadenode".equals(bundleOf(dependency).getSymbolicName()), dependency.isMarked());
	}

	launcher.installer.uninstall(a);
	assertEquals(Bundle.UNINSTALLED, bundleOf(a).getState());
	LocallyInstalledPackage[] installed = launcher.installer.getInstalledPackages();
	assertFalse(Arrays.asList(installed).contains(a));
	// Overwriting an element of the returned array is expected to leave the installer's own list
	// unchanged.
	installed[0] = a;
	assertFalse(Arrays.asList(launcher.installer.getInstalledPackages()).contains(a));
    }

    @Test
    public void installRefusesAnUnknownOrUnresolvablePackage() throws Exception {
	try {
	    // A name that no resource carries is expected to give IllegalArgumentException; a resource
	    // whose import nothing exports, IllegalStateException.
	    launcher.installer.install(new PackageDescription("noSuchPackage", new HashMap<String, Object>()));
	    fail("installed a package that no resource names");
	} catch (IllegalArgumentException e) {
	}
	try {
	    launcher.installer.install(new PackageDescription("pkgE", new HashMap<String, Object>()));
	    fail("installed a package whose import nothing exports");
	} catch (IllegalStateException e) {
	}
    }

    @Test
    public void loaderLoadsFromThePackageBundle() throws Exception {
	LocallyInstalledPackage d = launcher.installer.install(
	    new PackageDescription("pkgD", new HashMap<String, Object>()));
	Class<?> loaded = d.getLoader().loadClass(Payload.class.getName());
	// The class comes from the jar copy in pkgD's bundle, so it differs from the test's own
	// Payload class.
	assertNotSame(Payload.class, loaded);
	assertSame(bundleOf(d), FrameworkUtil.getBundle(loaded));

	// Two decreases are expected to bring the counter to 0.
	d.decreaseReferenceCounter();
	d.decreaseReferenceCounter();
	assertEquals(0, d.getReferenceCounter());
    }

    @Test
    public void lifeCycleRefusesARepeatedStartOrStop() throws Exception {
	try {
	    // startFc on a started installer and stopFc on a stopped one are each expected to throw;
	    // finally restarts it for the other tests.
	    launcher.installer.startFc();
	    fail("started twice");
	} catch (IllegalLifeCycleException e) {
	}
	launcher.installer.stopFc();
	try {
	    launcher.installer.stopFc();
	    fail("stopped twice");
	} catch (IllegalLifeCycleException e) {
	} finally {
	    launcher.installer.startFc();
	}
    }
}
