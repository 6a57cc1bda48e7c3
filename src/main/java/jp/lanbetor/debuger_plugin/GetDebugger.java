/*
 * Static helpers that report whether the device or app is in a debuggable state, read the
 * installed package's signing certificates by index, and end the current process. An index below
 * the count from GetSignatureLength selects one certificate in GetSignature.
 */
package jp.lanbetor.debuger_plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.provider.Settings;

public class GetDebugger {

    /**
     * Kills the process by its own pid, so no code after this call can be counted on to run.
     */
    static public void Kill() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns 1 as soon as any of three checks passes: USB debugging enabled, the app built
     * debuggable, or a debugger attached at this moment. Returns 0 only when all three fail.
     */
    static public int IsDebuggerConnected(Context ctx) {
        // A missing setting reads as the default 0, so only an explicit 1 counts here.
        if (Settings.Secure.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
            return 1;
        }
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return 1;
        }
        if (Debug.isDebuggerConnected()) {
            return 1;
        }
        return 0;
    }

    static public int GetSignatureLength(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
            // If the package lookup fails, the catch below returns a count of 0.
            return packageInfo.signatures.length;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    static public byte[] GetSignature(Context context, int index) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
            // An index at or past the array length gives null, as does a failed package lookup.
            if (index < packageInfo.signatures.length) {
                return packageInfo.signatures[index].toByteArray();
            } else {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
