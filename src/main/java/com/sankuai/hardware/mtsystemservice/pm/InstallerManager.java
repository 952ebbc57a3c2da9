/*
 * Installs APKs through PackageInstaller sessions and removes packages through deletePackage, then
 * passes each result to the callback that SystemManagerService stored for it. An install copies
 * the APK into a new session, records the session id, and commits; the result arrives later in
 * sessionCallback on the main thread. Failures found before the commit are reported at once
 * through the same onInstallFinished. Install callbacks are looked up by APK path and removal
 * callbacks by package name, and each lookup removes its entry, so a callback is called once.
 */
package com.sankuai.hardware.mtsystemservice.pm;

import app.net.ethernet.Logger;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.sankuai.hardware.mtsystemservice.service.SystemManagerService;
import com.sankuai.hardware.sysmgr.IAppInstallCallback;
import com.sankuai.hardware.sysmgr.IAppRemoveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and removes packages through the platform, and hands each result to the callback that
 * SystemManagerService keeps for it. Codes follow PackageManager's: 1 for success, negative for
 * failure.
 */
public class InstallerManager {

    /**
     * Created lazily by getInstance; the tests set it back to null so every test builds a fresh
     * manager.
     */
    public static InstallerManager instance;

    /**
     * The application context is kept because the instance is static and would otherwise hold a
     * shorter-lived component alive.
     */
    public Context context;
    // session id -> apk path and package name, until the session finishes
    public final SparseArray<String[]> sessions = new SparseArray<>();

    /**
     * Only onFinished does anything; the other events are ignored.
     */
    public final PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
        @Override
        public void onCreated(int sessionId) {
        }

        @Override
        public void onBadgingChanged(int sessionId) {
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
        }

        @Override
        public void onFinished(int sessionId, boolean success) {
            // Ids this class did not record are skipped, and the entry is removed before reporting
            // so a session is reported only once.
            String[] session = sessions.get(sessionId);
            if (session != null) {
                sessions.remove(sessionId);
                // Any failure is reported as INSTALL_FAILED_INTERNAL_ERROR, since the callback
                // only says whether the session succeeded; success gives 1.
                onInstallFinished(session[0], session[1], success ? PackageManager.INSTALL_SUCCEEDED : PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
            }
        }
    };

    public InstallerManager(Context context) {
        this.context = context.getApplicationContext();
        // Callbacks are posted to the main looper, so results only arrive once that looper runs;
        // the tests idle it before checking.
        this.context.getPackageManager().getPackageInstaller().registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * Synchronized so that two first calls create only one instance; the context from the first
     * call is the one kept.
     */
    public static synchronized InstallerManager getInstance(Context context) {
        if (instance == null) {
            instance = new InstallerManager(context);
        }
        return instance;
    }

    public void installPackage(String apkPath) {
        Logger.logDebug("installPackage: " + apkPath);
        // Stays empty until the archive has been parsed, so early failures report an empty package
        // name.
        String packageName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            // A null result means the file could not be read as a package, which is reported as
            // INSTALL_FAILED_INVALID_APK with no session created.
            if (info == null) {
                onInstallFinished(apkPath, packageName, PackageManager.INSTALL_FAILED_INVALID_APK);
                return;
            }
            packageName = info.packageName;
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            int sessionId = packageInstaller.createSession(params);
            // Recorded before any data is written so that onFinished can map the session back to
            // its path and package, whenever it fires.
            sessions.put(sessionId, new String[]{apkPath, packageName});
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            File apkFile = new File(apkPath);
            InputStream in = new FileInputStream(apkFile);
            // The APK is written as one entry named base.apk, with the file length given as the
            // expected size.
            OutputStream out = session.openWrite("base.apk", 0, apkFile.length());
            try {
                // The file is copied in 64 KiB chunks until read() returns -1 at end of file.
                byte[] buffer = new byte[64 * 1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                // fsync makes sure the written bytes reach storage before the session is
                // committed.
                session.fsync(out);
            } finally {
                in.close();
                out.close();
            }
            // The request code is the session id, so each session gets its own PendingIntent; the
            // result this class reports comes from sessionCallback, not from this intent.
            PendingIntent status = PendingIntent.getBroadcast(context, sessionId,
                    new Intent("com.sankuai.hardware.mtsystemservice.INSTALL_STATUS"), PendingIntent.FLAG_IMMUTABLE);
            session.commit(status.getIntentSender());
            // Closing releases this handle on the session; the commit already handed it to the
            // installer.
            session.close();
        } catch (Exception e) {
            e.printStackTrace();
            onInstallFinished(apkPath, packageName, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
        }
    }

    public void uninstallPackage(String packageName) {
        Logger.logDebug("uninstallPackage: " + packageName);
        // The observer passes the system's package name and code straight to onRemoveFinished.
        context.getPackageManager().deletePackage(packageName, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String deletedPackage, int returnCode) {
                onRemoveFinished(deletedPackage, returnCode);
            }
        }, 0);
    }

    /**
     * When no callback was registered for this path, the result is only logged.
     */
    public void onInstallFinished(String apkPath, String packageName, int returnCode) {
        Logger.logInfo("onInstallFinished: " + apkPath + " package: " + packageName + " code: " + returnCode);
        IAppInstallCallback callback = SystemManagerService.installCallbacks.remove(apkPath);
        if (callback != null) {
            try {
                callback.onInstallFinished(packageName, returnCode);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as onInstallFinished, but keyed by package name and using the removal callbacks.
     */
    public void onRemoveFinished(String packageName, int returnCode) {
        Logger.logInfo("onRemoveFinished: " + packageName + " code: " + returnCode);
        IAppRemoveCallback callback = SystemManagerService.removeCallbacks.remove(packageName);
        if (callback != null) {
            try {
                callback.onRemoveFinished(packageName, returnCode);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
