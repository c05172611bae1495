/*
 * Checks two DrmLicMgrUtils helpers under Robolectric. After reset(), writeFile output goes into a
 * fresh folder directly under external storage. convertEndian reverses byte order and reads each
 * byte as unsigned.
 */
package com.telvinex.OSMPLicenseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DrmLicMgrUtilsTest {

    @Test
    public void afterResetFilesGoToANewFolderInsideExternalStorage() {
        // OUTPUT_DIR is static and other tests read it, so its value is saved here and put back in
        // the finally block.
        String before = ReflectionHelpers.getStaticField(DrmLicMgrUtils.class, "OUTPUT_DIR");
        try {
            DrmLicMgrUtils.reset();
            DrmLicMgrUtils.writeFile("Error.txt", "refused", true);
            String dir = ReflectionHelpers.getStaticField(DrmLicMgrUtils.class, "OUTPUT_DIR");
            assertEquals(Environment.getExternalStorageDirectory(), new File(dir).getParentFile());
            assertTrue(new File(dir, "Error.txt").exists());
        } finally {
            ReflectionHelpers.setStaticField(DrmLicMgrUtils.class, "OUTPUT_DIR", before);
        }
    }

    @Test
    public void endianConversionsTreatBytesAsUnsigned() {
        // A top byte of 0xF0 must come out as 0x000000F0; an arithmetic shift would have spread
        // the sign bit and given 0xFFFFFFF0.
        assertEquals(0x000000F0, DrmLicMgrUtils.convertEndian(0xF0000000));
        assertEquals(0x11A2B3C4, DrmLicMgrUtils.convertEndian(new byte[] {(byte) 0xC4, (byte) 0xB3, (byte) 0xA2, 0x11}));
    }
}
