/*
 * Robolectric test that launches AppActivity three times and checks how the device ID ends up in
 * the "ul_sp" preferences, the devices file and ULGetDeviceId.getUserId(). The ID work finishes on
 * another thread, so each launch is followed by polling until the expected state appears. The
 * stages run in one test method in a fixed order, because each relies on the file and preference
 * left by the one before.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("ul_sp", Context.MODE_PRIVATE);

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then fails if the condition still does
     * not hold.
     */
    private void startAndWaitFor(BooleanSupplier written) throws InterruptedException {
        Robolectric.buildActivity(AppActivity.class).setup();
        for (int i = 0; i < 500 && !written.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("the ID thread did not finish", written.getAsBoolean());
    }

    private String storedId() {
        return prefs.getString("sp_devices_id", null);
    }

    @Test
    public void startInitialisesTheUserIdFromFileAndPreferences() throws Exception {
        // Fails early if the app's package name is not the one this test expects.
        assertEquals("com.calronia.game72.mi", context.getPackageName());

        // Fresh install: a new ID lands in the file and the preference.
        startAndWaitFor(() -> storedId() != null);
        // On a fresh install the same generated ID must appear in the preference, in getUserId()
        // and in the file.
        String id = storedId();
        assertEquals(id, ULGetDeviceId.getUserId());
        assertEquals(id, ULGetDeviceId.readDeviceID(context));

        // The preference wins over a different file, which is rewritten.
        ULGetDeviceId.saveDeviceID("file-id", context);
        prefs.edit().putString("sp_devices_id", "pref-id").commit();
        // The wait uses getUserId() rather than the preference, because the preference already
        // holds pref-id before the launch.
        startAndWaitFor(() -> "pref-id".equals(ULGetDeviceId.getUserId()));
        assertEquals("pref-id", ULGetDeviceId.readDeviceID(context));
        assertEquals("pref-id", storedId());

        // A missing file is rewritten from the preference.
        File file = new File(context.getFilesDir(), "ULDownload/devices/.DEVICES");
        // The delete must succeed, which shows the earlier launches wrote the file under the app's
        // files directory.
        assertTrue(file.delete());
        // The wait uses the file length, because the preference and getUserId() already hold
        // pref-id.
        startAndWaitFor(() -> file.length() > 0);
        assertEquals("pref-id", ULGetDeviceId.readDeviceID(context));
    }
}
