/*
 * Drives the plug-in's GetDebugger calls on a Robolectric Activity and prints each result rather
 * than asserting it. The debugger check runs before and after the ADB setting is turned on,
 * signatures are read by index, and Kill comes last.
 */
package jp.lanbetor.debuger_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;
import android.os.Process;
import android.provider.Settings;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * Plays the game engine that calls the plug-in with its Activity; Robolectric stands in for the
 * device. Run with: mvn -B test -Dtest=GetDebuggerExample
 */
@RunWith(RobolectricTestRunner.class)
public class GetDebuggerExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A device signs the installed app; here the package gets two certificates.
        shadowOf(activity.getPackageManager())
            .getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {
                new Signature(new byte[] {1, 2, 3}), new Signature(new byte[] {4, 5, 6, 7})};

        System.out.println("IsDebuggerConnected (ADB off): " + GetDebugger.IsDebuggerConnected(activity));
        // Writing 1 under the ADB key is what turns the second check from 0 to 1.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        System.out.println("IsDebuggerConnected (ADB on): " + GetDebugger.IsDebuggerConnected(activity));

        int length = GetDebugger.GetSignatureLength(activity);
        System.out.println("GetSignatureLength: " + length);
        // The bound is inclusive, so with two certificates the last call asks for index 2 and
        // prints null.
        for (int index = 0; index <= length; index++) {
            System.out.println("GetSignature(" + index + "): "
                + Arrays.toString(GetDebugger.GetSignature(activity, index)));
        }

        GetDebugger.Kill();
        // Robolectric records the kill for this pid instead of ending the run, so the line still
        // prints.
        System.out.println("Kill: process killed = " + ShadowProcess.wasKilled(Process.myPid()));
    }
}
