/*
 * Tests ULGetDeviceId's ID building with Robolectric shadows for the IMEI, storage state and Build
 * fields. The ID is the IMEI, an underscore and the pseudo ID. It is cached in a devices file,
 * which sits under external storage when that is mounted and under the app's files directory
 * otherwise. A blank cache file is treated as missing. The tests also cover random IDs when
 * neither IMEI nor MAC is available, how the pseudo ID follows the Build fields, and the MD5 and
 * hex helpers.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ULGetDeviceIdTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the value the TelephonyManager shadow reports as the device ID.
     */
    private void setImei(String imei) {
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(imei);
    }

    @Test
    public void deviceIdIsMadeFromImeiAndPsuedoIdThenCached() throws Exception {
        // With storage removed, the file goes to the app's files directory, which the assertion
        // below reads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setImei("358240051111110");

        String id = ULGetDeviceId.getDeviceId(context);

        assertTrue(id, id.startsWith("358240051111110_"));
        assertTrue(id, id.endsWith("_" + ULGetDeviceId.getUniquePsuedoID()));
        File file = new File(context.getFilesDir(), "ULDownload/devices/.DEVICES");
        // The file holds exactly the ID in UTF-8, with nothing appended.
        assertEquals(id, new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        // A new IMEI leaves the result unchanged, because the cached file is read first.
        setImei("490154203237518");
        assertEquals(id, ULGetDeviceId.getDeviceId(context));
    }

    @Test
    public void withoutImeiOrMacEachDeviceGetsItsOwnId() {
        // No eth1 or wlan0 interface, so no MAC address.
        try (MockedStatic<NetworkInterface> interfaces = mockStatic(NetworkInterface.class)) {
            // Recent Android refuses the IMEI; a device without one reports null.
            shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
            String first = ULGetDeviceId.getDeviceId(context);
            // Saving an empty string blanks the cache, so the next call builds a new ID instead of
            // returning the first one.
            ULGetDeviceId.saveDeviceID("", context);
            // The two IDs differ, so some random part enters the ID when neither IMEI nor MAC is
            // available.
            assertNotEquals(first, ULGetDeviceId.getDeviceId(context));

            // This case covers a null IMEI rather than a refused one.
            shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(true);
            ULGetDeviceId.saveDeviceID("", context);
            String second = ULGetDeviceId.getDeviceId(context);
            ULGetDeviceId.saveDeviceID("", context);
            assertNotEquals(second, ULGetDeviceId.getDeviceId(context));
        }
    }

    @Test
    public void blankCacheFileIsRemade() {
        setImei("358240051111110");
        // A blank cache file must not be returned as the ID.
        ULGetDeviceId.saveDeviceID("", context);

        String id = ULGetDeviceId.getDeviceId(context);

        assertTrue(id, id.startsWith("358240051111110_"));
        // The rebuilt ID is written back to the file.
        assertEquals(id, ULGetDeviceId.readDeviceID(context));
    }

    @Test
    public void mountedExternalStorageHoldsTheDevicesFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setImei("358240051111110");

        String id = ULGetDeviceId.getDeviceId(context);

        File file = new File(Environment.getExternalStorageDirectory(), "ULDownload/devices/.DEVICES");
        assertEquals(id, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // When storage is mounted, no copy is written to the files directory.
        assertFalse(new File(context.getFilesDir(), "ULDownload/devices/.DEVICES").exists());
    }

    @Test
    public void psuedoIdFollowsBuildFieldsAndSerial() {
        // The Build fields are fixed so the pseudo ID is repeatable.
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "sdm845");
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "google");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "crosshatch");
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel 3 XL");
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "crosshatch");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "8A3X0LNR1");

        assertEquals("ffffffff-9330-76dd-ffff-fffff1f514c3", ULGetDeviceId.getUniquePsuedoID());

        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "9B4Y1MOS2");
        // Both results share ffffffff-9330-76dd, so the first 64 bits follow the Build fields and
        // only the last 64 follow SERIAL.
        assertEquals("ffffffff-9330-76dd-0000-000024c45444", ULGetDeviceId.getUniquePsuedoID());

        // An unreadable serial falls back to fixed low bits.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", null);
        assertEquals("ffffffff-9330-76dd-ffff-ffffca01fdf4", ULGetDeviceId.getUniquePsuedoID());
    }

    @Test
    public void md5AndHexInBothCases() {
        // The empty input gives the standard MD5 of no bytes, and the flag selects upper or lower
        // case.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ULGetDeviceId.getMD5("", false));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", ULGetDeviceId.getMD5("abc", true));

        // 10 becomes "0a", not "a", so every byte is padded to two digits. -1 becomes "ff" and
        // -128 becomes "80", so bytes are read as unsigned.
        byte[] bytes = {0, 10, 15, 16, 127, -1, -128};
        assertEquals("000a0f107fff80", ULGetDeviceId.bytesToHex(bytes, false));
        assertEquals("000A0F107FFF80", ULGetDeviceId.bytesToHex(bytes, true));
    }
}
