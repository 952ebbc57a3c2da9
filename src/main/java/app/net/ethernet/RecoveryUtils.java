/*
 * Queues an action for the recovery tool: the command text is written to a file under
 * /cache/recovery and a local socket service is then asked to flag it, or a package is handed
 * straight to RecoverySystem. installPackageNextTime builds update and locale arguments and goes
 * through writeCommand.
 */
package app.net.ethernet;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class RecoveryUtils {

    public static File cacheRecoveryDir = new File("/cache/recovery");
    // /cache/recovery/command - command line for the recovery tool
    // /cache/recovery/log - recovery log, deleted before a new command is written
    public static File commandFile = new File(cacheRecoveryDir, "command");
    public static File logFile = new File(cacheRecoveryDir, "log");

    /**
     * Order matters: directory created, old command and log removed, new text written with a
     * trailing newline, then the flag requested. A failure at that last step throws IOException
     * although the file is already written; the context is not read.
     */
    public static void writeCommand(Context context, String command) throws IOException {
        cacheRecoveryDir.mkdirs();
        commandFile.delete();
        logFile.delete();
        FileWriter writer = new FileWriter(commandFile);
        try {
            writer.write(command);
            writer.write("\n");
        } finally {
            writer.close();
        }
        writeMiscPartition();
    }

    public static void installPackageNextTime(Context context, File packageFile) throws IOException {
        // The canonical path is absolute with relative parts resolved.
        String filename = packageFile.getCanonicalPath();
        Logger.logDebug("installPackageNextTime---packageFile = "+packageFile+" filename = "+filename);

        StringBuilder command = new StringBuilder();
        command.append("--update_package=").append(filename).append("\n");
        // No newline here, since writeCommand appends one after the whole text.
        command.append("--locale=").append(Locale.getDefault().toString());
        writeCommand(context, command.toString());
    }

    public static void installPackageRightNow(Context context, File packageFile) throws IOException {
        Logger.logDebug("installPackageRightNow----packageFile = "+packageFile);
        RecoverySystem.installPackage(context, packageFile);
    }

    // asks the boot service to flag the pending recovery command
    public static void writeMiscPartition() throws IOException {
        LocalSocketClient lsc = new LocalSocketClient("pos_boot");
        // Sends the single byte 1 to the "pos_boot" socket; any non-zero reply becomes an
        // IOException.
        int result = lsc.sendCommand((byte) 1);
        if (0 != result) {
            throw new IOException("can't write misc partition");
        }
    }
}
