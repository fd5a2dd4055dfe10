/*
 * Checks that the storage plug-in reports free space in whole megabytes, and zero for a path
 * without stats.
 */
package jp.elvario.storage;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StoragePluginTest {

    @Test
    public void freeSpaceIsWholeMegabytesAndABadPathIsZero() {
        ShadowStatFs.registerStats(new File("/sdcard"), 500_000, 300_000, 300_000);
        // With Robolectric's 4096-byte blocks, 300,000 blocks are 1,228,800,000 bytes, or 1171.875
        // MB, which is cut to 1171.
        assertEquals(1171.0f, StoragePlugin.GetUseableMemory("/sdcard"), 0f);
        assertEquals(0f, StoragePlugin.GetUseableMemory("/no/such/path"), 0f);
    }
}
