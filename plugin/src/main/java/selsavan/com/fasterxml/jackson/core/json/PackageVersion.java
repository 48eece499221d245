/*
 * Exposes, through the Versioned interface, a version parsed once at class load from the literals
 * passed to VersionUtil.
 */
package selsavan.com.fasterxml.jackson.core.json;

import selsavan.com.fasterxml.jackson.core.Version;
import selsavan.com.fasterxml.jackson.core.Versioned;
import selsavan.com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    public final static Version VERSION = VersionUtil.parseVersion(
            "2.13.5", "selsavan.com.fasterxml.jackson.core", "jackson-core");

    @Override
    public Version version() {
        return VERSION;
    }
}
