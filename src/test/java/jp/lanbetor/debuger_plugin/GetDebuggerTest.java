/*
 * Asserts the GetDebugger contract: the debugger check gives 0 on a plain app and 1 when ADB is on
 * or the app is debuggable, and the signature calls give a count or the bytes for the Activity's
 * own package, falling back to 0 or null when the package cannot be found. setUp gives the
 * Activity two known certificates and builds a second context whose package name is not installed,
 * so each test can set a successful lookup against a failed one.
 */
package jp.lanbetor.debuger_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.os.Process;
import android.provider.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GetDebuggerTest {

    private static final byte[] FIRST = {1, 2, 3};
    private static final byte[] SECOND = {4, 5, 6, 7};

    private Activity activity;
    private Context notInstalled;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager())
            .getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(FIRST), new Signature(SECOND)};
        // Delegates everything to the Activity but reports an unregistered package name, so
        // lookups by that name fail; the tests expect 0 and null from this context.
        notInstalled = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "not.installed.package";
            }
        };
    }

    @Test
    public void isDebuggerConnected_zeroOnPlainApp_oneWithAdbEnabled() {
        assertEquals(0, GetDebugger.IsDebuggerConnected(activity));
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertEquals(1, GetDebugger.IsDebuggerConnected(activity));
    }

    @Test
    public void isDebuggerConnected_oneWhenAppIsDebuggable() {
        // Robolectric rebuilds the application for each test, so the ADB setting from the other
        // test does not carry over; ADB stays off here, and the 1 comes from the flag alone.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(1, GetDebugger.IsDebuggerConnected(activity));
    }

    @Test
    public void getSignatureLength_countsCertificates_zeroWhenLookupFails() {
        assertEquals(2, GetDebugger.GetSignatureLength(activity));
        assertEquals(0, GetDebugger.GetSignatureLength(notInstalled));
    }

    @Test
    public void getSignature_bytesAtIndex_nullPastEndOrWhenLookupFails() {
        assertArrayEquals(FIRST, GetDebugger.GetSignature(activity, 0));
        assertArrayEquals(SECOND, GetDebugger.GetSignature(activity, 1));
        assertNull(GetDebugger.GetSignature(activity, 2));
        assertNull(GetDebugger.GetSignature(notInstalled, 0));
    }

    @Test
    public void kill_endsOwnProcess() {
        GetDebugger.Kill();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
