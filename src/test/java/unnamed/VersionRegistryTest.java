/*
 * Checks the release version and the project and feature version constants that VersionRegistry
 * loads from its shipped version file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.data.VersionId;

import org.junit.jupiter.api.Test;

class VersionRegistryTest
{
    @Test
    void shippedVersionFileLoads()
    {
        assertEquals("2.5.1.37", VersionRegistry.getReleaseVersion());
        assertEquals(0x02050125, VersionRegistry.getCurrentVersionId().getIntValue());
        assertEquals(new VersionId("1.3.0.0"), VersionRegistry.latestFirmwareProjectVersion);
        assertEquals(new VersionId("1.0.8.11"), VersionRegistry.firmwareProjectVersion1);
        assertEquals(new VersionId("1.0.4.46"), VersionRegistry.firmwareFeatureVersion0);
        assertEquals(new VersionId("2.5.1.0"), VersionRegistry.softwareProjectVersion10);
    }
}
