package com.sankuai.hardware.mtsystemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RecoverySystem;

import app.net.ethernet.BackgroundTaskRunner;
import app.net.ethernet.KeyValueStore;
import app.net.ethernet.RecoveryUtils;

import com.sankuai.hardware.mtsystemservice.pm.InstallerManager;
import com.sankuai.hardware.mtsystemservice.service.SystemManagerService;
import com.sankuai.hardware.mtsystemservice.stubs.PosBootStandIn;
import com.sankuai.hardware.mtsystemservice.stubs.RecoveryServiceStandIn;
import com.sankuai.hardware.mtsystemservice.stubs.ShadowLocalSocket;
import com.sankuai.hardware.sysmgr.ISystemManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalSocket.class)
public class UpgradeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final RecoveryServiceStandIn recovery = new RecoveryServiceStandIn();
    private File updateFile;

    @Before
    public void setUp() throws Exception {
        InstallerManager.instance = null;
        PosBootStandIn.running = new PosBootStandIn();
        shadowOf(app).setSystemService(Context.RECOVERY_SERVICE, new RecoverySystem(recovery));
        RecoveryUtils.cacheRecoveryDir = tmp.newFolder("recovery");
        RecoveryUtils.commandFile = new File(RecoveryUtils.cacheRecoveryDir, "command");
        RecoveryUtils.logFile = new File(RecoveryUtils.cacheRecoveryDir, "log");
        updateFile = new File(tmp.getRoot().getCanonicalFile(), "update.zip");
    }

    /** Starts the service as on a device boot with this boot count and build date. */
    private ISystemManager boot(String bootTimes, String buildDate) throws Exception {
        ShadowSystemProperties.override("persist.sys.boottimes", bootTimes);
        ShadowSystemProperties.override("ro.build.date.utc", buildDate);
        ServiceController<SystemManagerService> controller = Robolectric.buildService(SystemManagerService.class);
        controller.get().updateFilePath = updateFile.getPath();
        controller.create();
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch background = new CountDownLatch(1);
        BackgroundTaskRunner.getInstance().execute(background::countDown);
        assertTrue(background.await(10, TimeUnit.SECONDS));
        return ISystemManager.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    private Intent lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }

    private void assertOtaResult(String result) {
        Intent intent = lastBroadcast();
        assertEquals("com.sankuai.hardware.MTOS_UPGRADE_RESULT", intent.getAction());
        assertEquals(result, intent.getStringExtra("UpgradeResult"));
        assertNotNull(intent.getStringExtra("FailureReason"));
        shadowOf(app).clearBroadcastIntents();
    }

    private void assertInstalledNow() {
        assertTrue(recovery.bcbCommand.startsWith("--update_package=" + updateFile.getPath() + "\n"));
        assertEquals(List.of(PowerManager.REBOOT_RECOVERY_UPDATE),
                shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons());
    }

    @Test
    public void prepareFailsForMissingOrUnsignedPackage() throws Exception {
        ISystemManager manager = boot("1", "100");
        manager.upgradeSystem(new File(tmp.getRoot(), "missing.zip").getPath(), 0);
        assertOtaResult("failure");

        File unsigned = tmp.newFile("unsigned.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned))) {
            zip.putNextEntry(new ZipEntry("payload.bin"));
            zip.write(new byte[16]);
        }
        manager.upgradeSystem(unsigned.getPath(), 0);
        assertOtaResult("failure");
        assertEquals("", KeyValueStore.getUpgradeState(app));
    }

    @Test
    public void installRightNowRebootsIntoRecovery() throws Exception {
        boot("1", "100").upgradeSystem(updateFile.getPath(), 1);
        assertEquals("UPGRADE_RIGHT_NOW", KeyValueStore.getUpgradeState(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertInstalledNow();
    }

    @Test
    public void installNextTimeWritesCommandAndFlagsBoot() throws Exception {
        boot("1", "100").upgradeSystem(updateFile.getPath(), 2);
        shadowOf(Looper.getMainLooper()).idle();
        String[] lines = new String(Files.readAllBytes(RecoveryUtils.commandFile.toPath())).split("\n");
        assertEquals("--update_package=" + updateFile.getPath(), lines[0]);
        assertTrue(lines[1].startsWith("--locale="));
        assertTrue(PosBootStandIn.running.bootFlagSet);
        assertFalse(KeyValueStore.isUpgradeNextTimeError(app));
    }

    @Test
    public void failedNextTimeInstallsRightAwayOnNextBoot() throws Exception {
        PosBootStandIn.running = null;
        boot("1", "100").upgradeSystem(updateFile.getPath(), 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(KeyValueStore.isUpgradeNextTimeError(app));
        assertEquals(null, recovery.bcbCommand);

        boot("2", "100");
        assertInstalledNow();
        assertFalse(KeyValueStore.isUpgradeNextTimeError(app));
    }

    @Test
    public void bootReportsOtaResultOncePerBoot() throws Exception {
        ISystemManager manager = boot("1", "100");
        manager.upgradeSystem(updateFile.getPath(), 2);
        updateFile.createNewFile();
        manager = boot("2", "200");
        assertFalse(updateFile.exists());
        assertOtaResult("success");

        manager.upgradeSystem(updateFile.getPath(), 2);
        updateFile.createNewFile();
        boot("2", "200");
        assertTrue(updateFile.exists());
        assertEquals(null, lastBroadcast());

        boot("3", "200");
        assertOtaResult("failure");
    }

    @Test
    public void bootResumesDownloadedPackageAndDeletesOldOne() throws Exception {
        File old = new File(SystemManagerService.externalStoragePath, "update.zip");
        old.getParentFile().mkdirs();
        old.createNewFile();
        KeyValueStore.setUpgradeState(app, "UPGRADE_DOWNLOAD_COMPLETED");
        updateFile.createNewFile();
        boot("1", "100");
        assertEquals("com.sankuai.hardware.MTOS_UPGRADE_READY", lastBroadcast().getAction());
        assertFalse(old.exists());
    }

    @Test
    public void bootInstallsPreinstalledApkOnce() throws Exception {
        File system = new File("/system");
        File top = system.exists() ? new File(system, "preinstall") : system;
        File dir = new File("/system/preinstall");
        assertFalse(dir.exists());
        try {
            assertTrue(dir.mkdirs());
            Files.copy(new File("target/test-app.apk").toPath(), new File(dir, "test-app.apk").toPath());
            boot("1", "100");
            List<?> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
            assertEquals(1, sessions.size());
            assertFalse(KeyValueStore.hasPreinstallRecord(app, "app.net.testapk"));

            PackageInfo info = new PackageInfo();
            info.packageName = "app.net.testapk";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
            boot("2", "100");
            assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
            assertTrue(KeyValueStore.hasPreinstallRecord(app, "app.net.testapk"));
        } finally {
            new File(dir, "test-app.apk").delete();
            dir.delete();
            top.delete();
        }
    }
}
