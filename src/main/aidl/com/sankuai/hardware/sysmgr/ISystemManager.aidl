package com.sankuai.hardware.sysmgr;

import com.sankuai.hardware.sysmgr.IAppInstallCallback;
import com.sankuai.hardware.sysmgr.IAppRemoveCallback;

interface ISystemManager {
    int execCommand(String command, String port, int timeout);

    void cancelCommand(int taskId);

    void installApp(String apkPath, IAppInstallCallback callback);

    void uninstallApp(String packageName, IAppRemoveCallback callback);

    void upgradeSystem(String updateFilePath, int updateMode);

    boolean isCommandSupported(String command);
}
