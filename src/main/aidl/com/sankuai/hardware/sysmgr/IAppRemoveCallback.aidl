package com.sankuai.hardware.sysmgr;

interface IAppRemoveCallback {
    void onRemoveFinished(String packageName, int returnCode);
}
