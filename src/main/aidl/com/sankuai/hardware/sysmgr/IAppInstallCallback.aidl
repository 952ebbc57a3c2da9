package com.sankuai.hardware.sysmgr;

interface IAppInstallCallback {
    void onInstallFinished(String packageName, int returnCode);
}
