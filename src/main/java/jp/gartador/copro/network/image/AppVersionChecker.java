/*
 * Decides whether the installed app is older than the version stored from the server, and reports
 * the outcome as an integer through VersionCheckListener. checkForUpdate reads the installed
 * versionName and the stored server value, then compares them with the dotted-version check.
 * setListener must be called first, because every path of the check ends in a listener call.
 */
package jp.gartador.copro.network.image;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import jp.gartador.copro.RootActivityImpl;

public class AppVersionChecker {
    private Context context;
    private String tag = AppVersionChecker.class.getSimpleName();

    private VersionCheckListener listener;

    private int timeoutMillis = 40000;

    public String currentVersion = "";
    private String serverVersion = "";

    public interface VersionCheckListener {
        /**
         * result is -1 when no server version is stored, 1 when the installed version is older,
         * and 0 when the stored value is "error" or the installed version is equal or newer.
         */
        void onVersionChecked(int result);
    }

    public static boolean isVersionAtLeast(String version1, String version2) {
        return isVersionAtLeastAllowingEmpty(version1, version2, false);
    }

    /**
     * Returns true when version1 is equal to or newer than version2, comparing dot-separated parts
     * as integers from the left; a part that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static boolean isVersionAtLeastAllowingEmpty(String version1, String version2, boolean allowEmpty) {
        if (version1 == null || version1.length() == 0) {
            if (!allowEmpty) return false;
        }

        String[] values1 = version1.split("\\.");
        String[] values2 = version2.split("\\.");

        int i = 0;
        // Trace: "1.2" vs "1.10" gives false since 2 < 10; "1.2.1" vs "1.2" gives true because
        // version1 still has a part left; "1.2" vs "1.2.1" gives false; equal strings break out of
        // the loop and return true.
        while (values1.length > i && values2.length > i) {
            if(Integer.valueOf(values1[i]) < Integer.valueOf(values2[i])){
                return false;
            }
            if(Integer.valueOf(values1[i]).equals(Integer.valueOf(values2[i]))){
                i++;
                if(values1.length > i){
                }else{
                    if(values2.length > i){
                        return false;
                    }
                }
                if(values1.length > i){
                    if(values2.length <= i){
                        return true;
                    }
                }
                if(values1.length > i && values2.length > i) {
                }else{
                    break;
                }
            }else {
                return true;
            }
        }

        return true;
    }

    public AppVersionChecker(Context context) {
        this.context = context;
    }

    public void checkForUpdate(FragmentActivity activity){
        Bundle payload = new Bundle();
        PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {}
        currentVersion = packageInfo.versionName;

        RootActivityImpl rootActivityImpl = (RootActivityImpl) activity;

        serverVersion = RootActivityImpl.appSettingsStore.getValue();

        if (serverVersion == null || serverVersion.length() == 0){
            listener.onVersionChecked(-1);
            return;
        }
        if(serverVersion.equals("error")){
            listener.onVersionChecked(0);
            return;
        }

        if(!isVersionAtLeastAllowingEmpty(currentVersion, serverVersion, true)){
            listener.onVersionChecked(1);
        }else{
            listener.onVersionChecked(0);
        }
    }

    public void setListener(VersionCheckListener listener) {
        this.listener = listener;
    }
}
