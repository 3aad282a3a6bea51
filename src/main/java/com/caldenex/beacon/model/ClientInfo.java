/*
 * Gathers app credentials and device and SDK details into one record through the newClientInfo
 * factory, which is the only way to create it because the constructor is private. The key, secret
 * and mode come from the configuration held by the ProximityManager shared instance, so that
 * configuration must be set up before this is called.
 */
package com.caldenex.beacon.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.caldenex.beacon.OpenUDID.OpenUDIDManager;
import com.caldenex.beacon.ProximityConfig;
import com.caldenex.beacon.ProximityManager;
import com.caldenex.beacon.tools.Installation;

public class ClientInfo {
    String appKey;
    String appSecret;
    boolean productionMode;
    String os;
    String osVersion;
    String deviceModel;
    String sdkVersion;
    String appBundle;
    String deviceUDID;
    String deviceId;


    private ClientInfo() {
    }

    public static ClientInfo newClientInfo(Context context) {
        ClientInfo authInfo = new ClientInfo();
        String app_package = "";
        // If the package lookup fails, the exception is swallowed and appBundle stays an empty
        // string.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            app_package = info.packageName;

        } catch (PackageManager.NameNotFoundException e) {

        }
        ProximityConfig conf = ProximityManager.sharedInstance().getConfiguration();
        authInfo.appKey = conf.mAppKey;
        authInfo.appSecret = conf.mAppSecret;
        authInfo.productionMode = conf.mIsProductionMode;
        authInfo.os = "Android";
        authInfo.osVersion = Build.VERSION.RELEASE;
        authInfo.deviceModel = Build.MODEL;
        authInfo.sdkVersion = ProximityManager.VERSION;
        authInfo.appBundle = app_package;
        // Falls back to an empty string while OpenUDIDManager is not initialized.
        authInfo.deviceUDID = OpenUDIDManager.isInitialized() ? OpenUDIDManager.getOpenUDID() : "";
        authInfo.deviceId = Installation.AppId(context);
        return authInfo;
    }
}
