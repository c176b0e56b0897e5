// Stand-in for Fractal's deployment API, which no reachable registry serves: a package installed on
// this machine.
package org.objectweb.fractal.deployment.local.api;

import java.util.List;

public interface LocallyInstalledPackage
{
    Loader getLoader();

    List<LocallyInstalledPackage> getDependencies();

    PackageDescription getPackageDescription();

    boolean isMarked();

    void unInstall();

    int getReferenceCounter();

    void increaseReferenceCounter();

    void decreaseReferenceCounter();
}
