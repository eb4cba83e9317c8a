/*
 * Checks that a boot-completed broadcast shows the GMS error toast only once the system property
 * lorretra.gms_error is set to 1.
 */
package com.lorretra.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the registered receivers before the
        // test looks at toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootToastsGmsErrorOnlyWhenFlagged() {
        boot();
        // With the property unset, no toast has been shown at all.
        assertNull(ShadowToast.getLatestToast());
        ShadowSystemProperties.override("lorretra.gms_error", "1");
        boot();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.xy_gms_error),
                ShadowToast.getTextOfLatestToast());
    }
}
