package com.sankuai.hardware.mtsystemservice.stubs;

/**
 * Stand-in for the terminal's pos_boot service, which the app reaches over the reserved local
 * socket "pos_boot" to flag a pending recovery command. Command 1 sets the boot flag and is
 * answered 0; any other command is answered 1. ShadowLocalSocket carries the bytes to the instance
 * in {@link #running}; while that is null the service can't be reached.
 */
public class PosBootStandIn {
    public static PosBootStandIn running;

    public boolean bootFlagSet;

    public int handle(int command) {
        if (command == 1) {
            bootFlagSet = true;
            return 0;
        }
        return 1;
    }
}
