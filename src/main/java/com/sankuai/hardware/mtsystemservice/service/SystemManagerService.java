/*
 * A bound Android service that exposes a binder interface for four jobs: running shell commands
 * with their output streamed to a port, installing and removing APKs, checking whether a command
 * exists, and driving an OS OTA update. Each command runs in a child process. A pooled worker
 * thread copies its output through a SocketWriter, while the main-thread handler schedules a kill
 * on timeout; both paths drop the task from the process map. Upgrade requests save a state string
 * in KeyValueStore. They then verify and move the package, or post handler message 1 or 2 to
 * install now or at next reboot. When BootState.isAppFirstBoot is true, onCreate reads that state
 * to resume pending work or to broadcast the upgrade outcome.
 */
package com.sankuai.hardware.mtsystemservice.service;

import app.net.ethernet.SocketWriter;
import app.net.ethernet.BootState;
import app.net.ethernet.PreinstallInstaller;
import app.net.ethernet.Logger;
import app.net.ethernet.RecoveryUtils;
import app.net.ethernet.KeyValueStore;
import app.net.ethernet.BroadcastSender;
import app.net.ethernet.BackgroundTaskRunner;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RecoverySystem;
import android.text.TextUtils;

import com.sankuai.hardware.sysmgr.IAppInstallCallback;
import com.sankuai.hardware.sysmgr.IAppRemoveCallback;
import com.sankuai.hardware.sysmgr.ISystemManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemManagerService extends Service {

    /**
     * Target path for the verified OTA package. It is an instance field, so the override made in
     * onCreate for one device model also applies to later binder calls on this instance.
     */
    public String updateFilePath = "/data/update.zip";
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Keyed by APK file path and filled by installApp before the install starts. A second install
     * of the same path replaces the earlier callback. Being static and synchronized, entries are
     * shared across binder threads and instances.
     */
    public static Map<String, IAppInstallCallback> installCallbacks = Collections.synchronizedMap(new HashMap<String, IAppInstallCallback>());
    /**
     * Keyed by package name, with the same replace-on-duplicate behaviour as installCallbacks.
     */
    public static Map<String, IAppRemoveCallback> removeCallbacks = Collections.synchronizedMap(new HashMap<String, IAppRemoveCallback>());

    public Context context;

    /**
     * A cached pool gives each execCommand its own reader thread, so a long-running command never
     * blocks another command's output.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * onBind creates a new stub for every bind, so each stub has its own processTasks map.
     * cancelCommand only sees tasks started through the same binder object.
     */
    public class ServiceBinder extends ISystemManager.Stub {

        /**
         * Maps a task id (the process hashCode) to its running process. Entries are removed on
         * timeout, on normal end or failure of the reader, or by cancelCommand.
         */
        private final Map<Integer, Process> processTasks = Collections.synchronizedMap(new HashMap<Integer, Process>());

        @Override
        public int execCommand(final String command, final String port, int timeout) {
            // Stays 0 when anything fails before the process is started, so callers receive 0
            // instead of an exception.
            int taskId = 0;
            try {
                // The command is split on whitespace only, with no quote handling: "echo 'a b'"
                // becomes the three arguments echo, 'a and b'.
                StringTokenizer stringTokenizer = new StringTokenizer(command);
                String[] cmd = new String[stringTokenizer.countTokens()];

                int i = 0;
                while (stringTokenizer.hasMoreTokens()) {
                    cmd[i] = stringTokenizer.nextToken();
                    i++;
                }

                ProcessBuilder builder = new ProcessBuilder(cmd);
                // Stderr is merged into stdout so that one stream carries all output to the
                // socket.
                builder.redirectErrorStream(true);
                final Process process = builder.start();
                taskId = process.hashCode();
                processTasks.put(taskId, process);

                // Runs on the handler's thread when the timeout elapses. Destroying the process
                // ends the reader loop, by end of stream or by an exception, and the reader's
                // finally block then cleans up.
                final Runnable cancel = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logInfo("execCommand timeout");
                        process.destroy();
                        processTasks.remove(process.hashCode());
                    }
                };

                // Timeout is in milliseconds. 0 means the 10 000 ms default, and anything above 1
                // 800 000 ms is clamped, so 3 600 000 becomes 1 800 000. A negative value is left
                // as it is and schedules no kill.
                if (timeout == 0) {
                    timeout = 10 * 1000;
                } else if (timeout > 30 * 60 * 1000) {
                    timeout = 30 * 60 * 1000;
                }

                final SocketWriter writer = new SocketWriter();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logInfo("execCommand start: " + command);
                        ReadableByteChannel inputChannel = null;
                        try {
                            // If connecting fails, the catch logs the error and the finally block
                            // still destroys the process and drops its task.
                            writer.connect(port);
                            inputChannel = Channels.newChannel(process.getInputStream());
                            // Create a buffer to contain the data
                            ByteBuffer buffer = ByteBuffer.allocate(1024);
                            // A read of 0 bytes loops again; only end of stream (-1), a closed
                            // channel or an exception ends the copy.
                            while (inputChannel.isOpen()) {
                                // Read the data from the channel into the buffer
                                int bytesRead = inputChannel.read(buffer);

                                if (bytesRead < 0) {
                                    break;
                                } else if (bytesRead > 0) {
                                    // Flip this buffer
                                    buffer.flip();
                                    // After flip the limit equals the bytes just read, because
                                    // clear reset the position to 0. A 300-byte read therefore
                                    // writes array bytes 0 to 299.
                                    writer.write(buffer.array(), 0, buffer.limit());
                                    // Empty the buffer
                                    buffer.clear();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            Logger.logInfo("execCommand end: " + command);
                            // Removing the pending timeout leaves no handler callback behind for a
                            // command that has already finished.
                            handler.removeCallbacks(cancel);
                            try {
                                if (writer != null) {
                                    writer.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (inputChannel != null) {
                                    inputChannel.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Cleanup runs on every exit from the reader. Removing an id that the
                            // timeout or cancelCommand already removed is harmless.
                            process.destroy();
                            processTasks.remove(process.hashCode());
                        }
                    }
                });

                // After the clamp above, only a negative caller timeout skips scheduling the kill.
                if (timeout > 0) {
                    handler.postDelayed(cancel, timeout);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return taskId;
        }

        @Override
        public void cancelCommand(int taskId) {
            // An unknown or already finished task id is ignored silently.
            Process p = processTasks.get(taskId);
            if (p != null) {
                p.destroy();
                processTasks.remove(taskId);
            }
        }

        @Override
        public void installApp(String filePath, IAppInstallCallback callback) {
            // The package name is parsed before any checks. It is "" when the archive cannot be
            // read.
            String packageName = getPackageNameFromApk(context, filePath);
            Logger.logDebug("installApp: " + filePath + " package: " + packageName);
            // With no callback, nothing is installed at all.
            if (callback == null) {
                return;
            }
            if (TextUtils.isEmpty(filePath)) {
                try {
                    // Reports code -3 together with whatever package name was parsed.
                    callback.onInstallFinished(packageName, -3);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return;
            }
            // The callback is registered before the install begins, so it is already in the map
            // when the installer reports.
            installCallbacks.put(filePath, callback);
            PreinstallInstaller.install(SystemManagerService.this, filePath);
        }

        @Override
        public void uninstallApp(String packageName, IAppRemoveCallback callback) {
            Logger.logDebug("uninstallApp: " + packageName);
            if (callback == null) {
                return;
            }
            if (TextUtils.isEmpty(packageName)) {
                try {
                    // An empty package name is reported with code -1 and an empty name.
                    callback.onRemoveFinished("", -1);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return;
            }
            removeCallbacks.put(packageName, callback);
            PreinstallInstaller.uninstall(SystemManagerService.this, packageName);
        }

        @Override
        public void upgradeSystem(String updateFilePath, int updateMode) {
            Logger.logDebug("upgradeSystem---filePath = " + updateFilePath + " type = " + updateMode);
            if (updateMode == 0) {
                // The state is saved before verification so that a restart can resume the
                // preparation from onCreate's UPGRADE_DOWNLOAD_COMPLETED branch.
                KeyValueStore.setUpgradeState(context, "UPGRADE_DOWNLOAD_COMPLETED");
                prepareUpdateOtaFile(updateFilePath);
            } else if (updateMode == 1) {// OS OTA: install the update package immediately.
                if (KeyValueStore.setUpgradeState(context, "UPGRADE_RIGHT_NOW")) {
                    // The install is handed to the handler so that startUpdate runs on the
                    // service's main looper.
                    handler.sendEmptyMessage(1);
                } else {
                    sendOtaResult("failure", "UPGRADE_STATE_SAVE_FAILED");
                }
            } else if (updateMode == 2) {// OS OTA: install the update package on next reboot.
                //保存升级records，然后设置下次重启时才升级
                if (KeyValueStore.setUpgradeState(context, "UPGRADE_NEXT_TIME")) {
                    handler.sendEmptyMessage(2);
                } else {
                    sendOtaResult("failure", "UPGRADE_STATE_SAVE_FAILED");
                }
            }
        }

        @Override
        public boolean isCommandSupported(String command) {
            // The program is looked up as exec would find it, on PATH unless it names a path; it is not run.
            String program = new StringTokenizer(command).nextToken();
            // A program containing "/" is checked exactly as given; otherwise each PATH entry is
            // tried. An empty or blank command makes nextToken throw to the caller.
            for (String dir : program.contains("/") ? new String[]{""} : System.getenv("PATH").split(":")) {
                File file = dir.isEmpty() ? new File(program) : new File(dir, program);
                if (file.isFile() && file.canExecute()) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * clearUpdateState, saveUpdateState and getUpdateState wrap one persisted flag. updateNextTime
     * sets it when scheduling fails, onCreate checks it to retry at once, and startUpdate clears
     * it before installing.
     */
    public final boolean clearUpdateState() {
        return KeyValueStore.setUpgradeNextTimeError(SystemManagerService.this, false);
    }

    public final boolean saveUpdateState() {
        return KeyValueStore.setUpgradeNextTimeError(SystemManagerService.this, true);
    }

    public final boolean getUpdateState() {
        return KeyValueStore.isUpgradeNextTimeError(SystemManagerService.this);
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    startUpdate();
                    break;
                case 2:
                    updateNextTime();
                    break;
            }
        }
    };

    public final void deleteOtherRomOldFile() {
        BackgroundTaskRunner.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A leftover update.zip at the root of external storage is removed in the
                // background; a failed delete is not logged.
                File otherRomOldFile = new File(externalStoragePath + "/update.zip");
                if (otherRomOldFile.exists()) {
                    if (otherRomOldFile.delete()) {
                        Logger.logDebug("onCreate: delete otherRomOldFile succeed");
                    }
                }
            }
        });
    }

    public final void prepareUpdateOtaFile(final String filePath) {
        Logger.logDebug("prepareUpdateOtaFile---filePath = " + filePath);
        // The path is stored first so that onCreate can retry preparation if the process dies
        // before the move.
        KeyValueStore.setOtaFilePath(context, filePath);
        try {
            Logger.logDebug("upgradeSystem: start verify package--filePath = " + filePath);
            // Verification runs synchronously on the caller's thread against the system OTA
            // certificates. A bad signature or unreadable file throws into the outer catch, which
            // broadcasts the exception text, and the move is never started.
            RecoverySystem.verifyPackage(new File(filePath), new RecoverySystem.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    Logger.logInfo("verifyPackage---onProgress: " + progress);
                }
            }, new File("/system/etc/security/otacerts.zip"));
            Logger.logDebug("upgradeSystem---prepare /data/update.zip---");
            BackgroundTaskRunner.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Process proc;
                    try {
                        File otaFile = new File(filePath);
                        // replace any existing update.zip with the downloaded file
                        File userDataPackageFile = new File(updateFilePath);
                        if (otaFile.exists()) {
                            if (userDataPackageFile.exists()) {
                                boolean bDel = userDataPackageFile.delete();
                                Logger.logDebug("update.zip exist, delete result is " + bDel);
                            }
                            proc = Runtime.getRuntime().exec("mv " + filePath + " " + updateFilePath);
                            // The exit code is only logged. Success is judged below by whether the
                            // target file exists.
                            if (proc.waitFor() == 0) {
                                Logger.logDebug("mv downloaded ota file to update.zip, proc.waitFor() == 0, result = " + proc.exitValue());
                            } else {
                                Logger.logDebug("mv downloaded ota file to update.zip, proc.waitFor() != 0, result = " + proc.exitValue());
                            }

                            if (new File(updateFilePath).exists()) {
                                sendUpgradeFileReady();
                            } else {
                                //OS upgradation failure.
                                sendOtaResult("failure", "OTA_UPGRADE_FILE_PREPARE_FAILED");
                            }
                        } else {
                            sendOtaResult("failure", "OS_FILE_NOT_EXISTS");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendOtaResult("failure", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendOtaResult("failure", e.toString());
        }
    }

    /**
     * The explicit component and the FLAG_INCLUDE_STOPPED_PACKAGES flag let the receiver get the
     * broadcast even if its app has not been started. Clearing the state to "" makes the next
     * onCreate take the empty-state branch.
     */
    public final void sendOtaResult(String result, String failureReason) {
        Logger.logDebug("sendOtaResult------result = " + result + " reason = " + failureReason);
        Intent intent = new Intent();
        intent.putExtra("UpgradeResult", result);
        intent.putExtra("FailureReason", failureReason);
        intent.setAction("com.sankuai.hardware.MTOS_UPGRADE_RESULT");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(new ComponentName("com.sankuai.hardware.mthtms", "com.sankuai.hardware.mthtms.receiver.MTUpgradeResultReceiver"));
        BroadcastSender.sendBroadcastSafely(context, intent);
        KeyValueStore.setUpgradeState(context, "");
    }

    public final void updateNextTime() {
        try {
            RecoveryUtils.installPackageNextTime(context, new File(updateFilePath));
        } catch (IOException e) {
            e.printStackTrace();
            // Setting the flag makes the next onCreate post message 1, so the install is then
            // attempted right away.
            if (!saveUpdateState()) {
                Logger.logDebug("updateNextTime------saveUpdateState failed---");
            }
        }
    }

    public final void startUpdate() {
        try {
            // The flag is cleared before installing, because a flag left set would make onCreate
            // install again after the reboot that this install causes. If the clear fails, no
            // install is attempted.
            if (clearUpdateState()) {
                RecoveryUtils.installPackageRightNow(context, new File(updateFilePath));
            } else {
                Logger.logDebug("startUpdate------clearUpdateState failed---");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void sendUpgradeFileReady() {
        Logger.logDebug("sendUpgradeFileReady------");
        Intent intent = new Intent();
        intent.setAction("com.sankuai.hardware.MTOS_UPGRADE_READY");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(new ComponentName("com.sankuai.hardware.mthtms", "com.sankuai.hardware.mthtms.receiver.MTOSUpdateReceiver"));
        BroadcastSender.sendBroadcastSafely(context, intent);
    }

    /**
     * Both build dates must parse as longs, or a NumberFormatException escapes to onCreate. For
     * example, stored 100 and current 120 give success and store 120; equal values report failure.
     */
    public final void sendUpgradeResult() {
        String currentBldTime = BootState.getBuildDate();
        String spBldTime = KeyValueStore.getOtaBuildTime(context);

        Logger.logDebug("sendUpgradeResult: currentBuildTime = " + currentBldTime);
        Logger.logDebug("sendUpgradeResult: spBuildTime = " + spBldTime);

        if (Long.parseLong(currentBldTime) > Long.parseLong(spBldTime)) {
            /*
				OS upgradation success.
			 */
            KeyValueStore.setOtaBuildTime(context, currentBldTime);
            Logger.logDebug("Meituan OS OTA upgrade success ~!~");
            sendOtaResult("success", "");
        } else {
            /*
				OS upgradation failure.
			 */
            Logger.logDebug("Meituan OS OTA upgrade failed ~!~");
            sendOtaResult("failure", "ota upgrade failed");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because the binder, handler and broadcast code all use this field.
        context = SystemManagerService.this;
        if (BootState.isAppFirstBoot(SystemManagerService.this)) {
            // On this one model the package lives on external storage instead of under /data.
            if (Build.MODEL.equals("WISENET5")) {
                updateFilePath = "/sdcard/" + "mt_ota_update.zip";
            }

            Logger.logDebug("onCreate----updateState = " + getUpdateState());
            // The error flag from a failed next-reboot schedule takes priority and retries an
            // immediate install.
            if (getUpdateState()) {
                handler.sendEmptyMessage(1);
            } else {
                String otafilePath = KeyValueStore.getOtaFilePath(context);
                File updatezip = new File(updateFilePath);
                File ota_file = new File(otafilePath);
                // RIGHT_NOW or NEXT_TIME here means a recovery install was requested before this
                // start. The leftover package is deleted and a result is sent, but only if
                // update.zip still exists. Any other unrecognised state is ignored.
                if (!TextUtils.isEmpty(KeyValueStore.getUpgradeState(context)) && !KeyValueStore.getUpgradeState(context).equals("UPGRADE_DOWNLOAD_COMPLETED")) {
                    if (KeyValueStore.getUpgradeState(context).equals("UPGRADE_RIGHT_NOW") || KeyValueStore.getUpgradeState(context).equals("UPGRADE_NEXT_TIME")) {
                        Logger.logDebug("onCreate---UPGRADE_RIGHT_NOW---or---UPGRADE_NEXT_TIME---");
                        if (updatezip.exists()) {
                            boolean bDel = updatezip.delete();
                            Logger.logDebug("otafile---delete-result = " + bDel);
                            //发送升级结果
                            sendUpgradeResult();
                        }
                    }
                } else {
                    Logger.logDebug("onCreate---UPGRADE_DOWNLOAD_COMPLETED---or---empty---");
                    // The current build date is recorded as the baseline that sendUpgradeResult
                    // later compares against after the install.
                    KeyValueStore.setOtaBuildTime(context, BootState.getBuildDate());
                    if (KeyValueStore.getUpgradeState(context).equals("UPGRADE_DOWNLOAD_COMPLETED")) {
                        Logger.logDebug("onCreate---UpgradeState---UPGRADE_DOWNLOAD_COMPLETED---");
                        // Resumes preparation: an already moved package is announced as ready, a
                        // still-present download is verified and moved again, and otherwise a
                        // failure is reported.
                        if (updatezip.exists()) {
                            sendUpgradeFileReady();
                        } else if (ota_file.exists() && !TextUtils.isEmpty(otafilePath)) {
                            prepareUpdateOtaFile(otafilePath);
                        } else {
                            sendOtaResult("failure", "OS_FILE_NOT_EXISTS");
                        }
                    } else {
                        Logger.logDebug("onCreate---UpgradeState---empty---");
                    }
                }
            }
            // Runs after the state handling in every branch of a first boot.
            deleteOtherRomOldFile();
            PreinstallInstaller.installPreinstalled(context);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logDebug("onBind:  package:" + this.getPackageManager().getNameForUid(Binder.getCallingUid()));
        // Each bind gets a fresh stub with its own task map.
        return new ServiceBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final String getPackageNameFromApk(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        // Returns "" instead of null when the archive cannot be parsed, so callers can log and
        // report the name without a null check.
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        String packageName = null;
        if (info != null) {
            packageName = info.applicationInfo.packageName;
        } else {
            packageName = "";
        }
        return packageName;
    }

}
