/*
 * Robolectric tests for SystemManagerService through its ISystemManager binder: running shell
 * commands whose output goes to a local socket, checking whether a command can run, and installing
 * and removing packages with results passed to callbacks. Both callbacks append the package name
 * and code to one list, so each test checks the whole order of results at once.
 */
package com.sankuai.hardware.mtsystemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sankuai.hardware.mtsystemservice.pm.InstallerManager;
import com.sankuai.hardware.mtsystemservice.service.SystemManagerService;
import com.sankuai.hardware.sysmgr.IAppInstallCallback;
import com.sankuai.hardware.sysmgr.IAppRemoveCallback;
import com.sankuai.hardware.sysmgr.ISystemManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemManagerServiceTest {

    private ISystemManager manager;
    private final List<Object> results = new ArrayList<>();

    private final IAppInstallCallback installCallback = new IAppInstallCallback.Stub() {
        @Override
        public void onInstallFinished(String packageName, int returnCode) {
            results.addAll(Arrays.asList(packageName, returnCode));
        }
    };

    private final IAppRemoveCallback removeCallback = new IAppRemoveCallback.Stub() {
        @Override
        public void onRemoveFinished(String packageName, int returnCode) {
            results.addAll(Arrays.asList(packageName, returnCode));
        }
    };

    @Before
    public void bind() {
        // Cleared so the new installer manager registers its session callback on this test's
        // application.
        InstallerManager.instance = null;
        // The tests depend on the crash handler that this application class installs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MTSystemServiceApplication);
        SystemManagerService service = Robolectric.buildService(SystemManagerService.class).create().get();
        manager = ISystemManager.Stub.asInterface(service.onBind(new Intent()));
    }

    /**
     * Starts a command whose output goes to the server's port, accepts that connection, then
     * cancels the task or moves the main looper's clock past the timeout, and returns everything
     * read until the socket closes.
     */
    private String output(ServerSocket server, String command, int timeout, boolean cancel) throws Exception {
        int taskId = manager.execCommand(command, String.valueOf(server.getLocalPort()), timeout);
        // A task id of 0 would mean the command was not started.
        assertNotEquals(0, taskId);
        try (Socket socket = server.accept()) {
            // The read gives up after 10 seconds instead of hanging the test.
            socket.setSoTimeout(10000);
            if (cancel) {
                manager.cancelCommand(taskId);
            } else if (timeout > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout));
            }
            return new String(socket.getInputStream().readAllBytes());
        }
    }

    @Test
    public void execCommandStreamsOutputAndStopsOnTimeoutOrCancel() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            // printf's \n becomes a newline, so both lines come back exactly.
            assertEquals("one\ntwo\n", output(server, "printf one\\ntwo\\n", 0, false));
            long start = System.currentTimeMillis();
            // Stopping "sleep 30" by timeout or by cancel gives empty output, and both together
            // must finish well under 20 seconds, so the process is stopped rather than waited for.
            assertEquals("", output(server, "sleep 30", 300, false));
            assertEquals("", output(server, "sleep 30", 0, true));
            assertTrue(System.currentTimeMillis() - start < 20000);
        }
    }

    @Test
    public void isCommandSupported() throws Exception {
        // A program on the path is supported, an unknown name is not, an absolute path with
        // arguments is supported, and a directory is not.
        assertTrue(manager.isCommandSupported("ls"));
        assertFalse(manager.isCommandSupported("no-such-program-here"));
        assertTrue(manager.isCommandSupported("/bin/sh -c exit"));
        assertFalse(manager.isCommandSupported(new File("target").getAbsolutePath()));
    }

    @Test
    public void installAppReportsPackageAndCode() throws Exception {
        manager.installApp(new File("target/test-app.apk").getAbsolutePath(), installCallback);
        // Idling delivers the session result, which gives the test package with code 1; the empty
        // path then reports an empty name and -3.
        shadowOf(Looper.getMainLooper()).idle();
        manager.installApp("", installCallback);
        assertEquals(Arrays.asList("app.net.testapk", 1, "", -3), results);
    }

    @Test
    public void uninstallAppReportsPackageAndCode() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "app.net.testapk";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        manager.uninstallApp("app.net.testapk", removeCallback);
        // Running the pending uninstall callback reports the package with code 1; the empty name
        // then reports -1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).doPendingUninstallCallbacks();
        manager.uninstallApp("", removeCallback);
        assertEquals(Arrays.asList("app.net.testapk", 1, "", -1), results);
    }
}
