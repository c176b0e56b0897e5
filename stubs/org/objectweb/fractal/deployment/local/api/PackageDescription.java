// Stand-in for Fractal's deployment API, which no reachable registry serves: a package ID and its
// properties; two descriptions are equal when both are.
package org.objectweb.fractal.deployment.local.api;

import java.util.Map;
import java.util.Objects;

public class PackageDescription
{
    private final String packageID;
    private final Map<String, ?> packageProperties;

    public PackageDescription(String packageID, Map<String, ?> packageProperties)
    {
        this.packageID = packageID;
        this.packageProperties = packageProperties;
    }

    public String getPackageID()
    {
        return packageID;
    }

    public Map<String, ?> getPackageProperties()
    {
        return packageProperties;
    }

    public boolean equals(Object o)
    {
        return o instanceof PackageDescription
            && Objects.equals(packageID, ((PackageDescription) o).packageID)
            && Objects.equals(packageProperties, ((PackageDescription) o).packageProperties);
    }

    public int hashCode()
    {
        return Objects.hash(packageID, packageProperties);
    }
}
