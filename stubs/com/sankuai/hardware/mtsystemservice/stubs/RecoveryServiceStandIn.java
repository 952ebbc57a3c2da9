package com.sankuai.hardware.mtsystemservice.stubs;

import android.os.IRecoverySystem;

/**
 * Stand-in for the terminal's recovery system service ("recovery"), which Robolectric lacks. It
 * keeps the command that RecoverySystem hands to the bootloader control block, and reports success.
 * Register it wrapped in the platform's own client: new android.os.RecoverySystem(standIn).
 */
public class RecoveryServiceStandIn extends IRecoverySystem.Default {
    public String bcbCommand;

    @Override
    public boolean setupBcb(String command) {
        bcbCommand = command;
        return true;
    }

    @Override
    public boolean clearBcb() {
        bcbCommand = null;
        return true;
    }

    @Override
    public boolean allocateSpaceForUpdate(String packageFilePath) {
        return true;
    }
}
