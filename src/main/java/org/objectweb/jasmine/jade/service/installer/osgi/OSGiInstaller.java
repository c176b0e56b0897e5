/*
 * Declares a service that installs a package from its description, with forms that also take a
 * start flag or mark the package. It also uninstalls a package, which can fail with JadeException,
 * and lists the installed packages.
 */
package org.objectweb.jasmine.jade.service.installer.osgi;

import org.objectweb.fractal.deployment.local.api.LocallyInstalledPackage;
import org.objectweb.fractal.deployment.local.api.PackageDescription;
import org.objectweb.jasmine.jade.util.JadeException;

/**
 * Installs packages as OSGi bundles and lists what it installed.
 */
public interface OSGiInstaller {

    LocallyInstalledPackage install(PackageDescription packageDescription);

    LocallyInstalledPackage install(PackageDescription packageDescription, boolean isStart);

    LocallyInstalledPackage installAndMark(PackageDescription packageDescription);

    LocallyInstalledPackage installAndMark(PackageDescription packageDescription, boolean isStart);

    void uninstall(LocallyInstalledPackage cmpPkg) throws JadeException;

    LocallyInstalledPackage[] getInstalledPackages();
}
