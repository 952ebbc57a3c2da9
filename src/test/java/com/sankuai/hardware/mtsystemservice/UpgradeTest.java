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
import com.sankuai.hardware.mtsystemservice.stubs.ShadowRecoverySystem;
import com.sankuai.hardware.sysmgr.ISystemManager;

import org.junit.After;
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
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowRecoverySystem.class})
public class UpgradeTest {

    // Holds the recovery directory, downloads and the update file, all deleted after each test.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final RecoveryServiceStandIn recovery = new RecoveryServiceStandIn();
    private File updateFile;
    // Files made outside the temporary folder, deleted in reverse order after the test so each
    // file goes before its directory.
    private final List<File> made = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        InstallerManager.instance = null;
        // A running boot service by default; setting it to null acts as if it is missing.
        PosBootStandIn.running = new PosBootStandIn();
        shadowOf(app).setSystemService(Context.RECOVERY_SERVICE, new RecoverySystem(recovery));
        // RecoveryUtils' directory and its command and log files are moved into the temporary
        // folder so the tests can read them.
        RecoveryUtils.cacheRecoveryDir = tmp.newFolder("recovery");
        RecoveryUtils.commandFile = new File(RecoveryUtils.cacheRecoveryDir, "command");
        RecoveryUtils.logFile = new File(RecoveryUtils.cacheRecoveryDir, "log");
        // The canonical path has no symbolic links or relative parts, so it matches the path the
        // service writes into its commands.
        updateFile = new File(tmp.getRoot().getCanonicalFile(), "update.zip");
    }

    @After
    public void removeMadeFiles() {
        for (int i = made.size() - 1; i >= 0; i--) {
            made.get(i).delete();
        }
    }

    /** Puts the certificate of the signed test package where the code looks for the device's OTA certificates. */
    private void installOtaCerts() throws IOException {
        File certs = new File("/system/etc/security/otacerts.zip");
        List<File> dirs = new ArrayList<>();
        // Walks up to the first ancestor that exists and inserts each missing directory at the
        // front, so the list runs outermost first.
        for (File dir = certs.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            dirs.add(0, dir);
        }
        // Stops the test rather than overwrite certificates that already exist.
        assertFalse(certs.exists());
        certs.getParentFile().mkdirs();
        made.addAll(dirs);
        made.add(certs);
        Files.write(certs.toPath(), resource("otacerts.zip"));
    }

    private byte[] resource(String name) throws IOException {
        // Test packages and certificates are read from /ota on the classpath.
        try (InputStream in = UpgradeTest.class.getResourceAsStream("/ota/" + name)) {
            return in.readAllBytes();
        }
    }

    // The runner has one thread and runs tasks in order, so once this latch opens every task
    // queued before it has finished.
    private void awaitBackground() throws InterruptedException {
        CountDownLatch background = new CountDownLatch(1);
        BackgroundTaskRunner.getInstance().execute(background::countDown);
        assertTrue(background.await(10, TimeUnit.SECONDS));
    }

    /** Starts the service as on a device boot with this boot count and build date. */
    private ISystemManager boot(String bootTimes, String buildDate) throws Exception {
        // Set before create because the service reads both values as it starts.
        ShadowSystemProperties.override("persist.sys.boottimes", bootTimes);
        ShadowSystemProperties.override("ro.build.date.utc", buildDate);
        ServiceController<SystemManagerService> controller = Robolectric.buildService(SystemManagerService.class);
        // Set before create so the service uses the update file in the temporary folder.
        controller.get().updateFilePath = updateFile.getPath();
        controller.create();
        // The main looper is drained first because its work may queue more background tasks.
        shadowOf(Looper.getMainLooper()).idle();
        awaitBackground();
        return ISystemManager.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    private Intent lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Null when nothing was broadcast.
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }

    // Checks the last broadcast's action and result, requires a failure reason to be present, then
    // clears the broadcasts so the next check sees only new ones; returns the reason.
    private String assertOtaResult(String result) {
        Intent intent = lastBroadcast();
        assertEquals("com.sankuai.hardware.MTOS_UPGRADE_RESULT", intent.getAction());
        assertEquals(result, intent.getStringExtra("UpgradeResult"));
        assertNotNull(intent.getStringExtra("FailureReason"));
        shadowOf(app).clearBroadcastIntents();
        return intent.getStringExtra("FailureReason");
    }

    private void assertMovedAndReady(File download) throws IOException {
        // The update file must hold exactly the signed package's bytes, and the download must have
        // been moved rather than copied.
        assertTrue(Arrays.equals(resource("signed.zip"), Files.readAllBytes(updateFile.toPath())));
        assertFalse(download.exists());
        assertEquals("com.sankuai.hardware.MTOS_UPGRADE_READY", lastBroadcast().getAction());
    }

    @Test
    public void prepareMovesSignedPackageToUpdateFile() throws Exception {
        installOtaCerts();
        ISystemManager manager = boot("1", "100");
        File download = tmp.newFile("download.zip");
        Files.write(download.toPath(), resource("signed.zip"));
        // With mode 0 the service verifies the package and moves it to the update file, then
        // announces it is ready.
        manager.upgradeSystem(download.getPath(), 0);
        awaitBackground();
        assertMovedAndReady(download);
    }

    private void assertInstalledNow() {
        // The recovery command must start with the update package line, and exactly one reboot
        // with the recovery-update reason must have been asked for.
        assertTrue(recovery.bcbCommand.startsWith("--update_package=" + updateFile.getPath() + "\n"));
        assertEquals(List.of(PowerManager.REBOOT_RECOVERY_UPDATE),
                shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons());
    }

    @Test
    public void prepareFailsForMissingUnsignedOrChangedPackage() throws Exception {
        installOtaCerts();
        ISystemManager manager = boot("1", "100");
        // A missing file is reported as failure, checked straight after the call.
        manager.upgradeSystem(new File(tmp.getRoot(), "missing.zip").getPath(), 0);
        assertOtaResult("failure");

        File unsigned = tmp.newFile("unsigned.zip");
        // A zip with one entry and no signature, so verification fails.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned))) {
            zip.putNextEntry(new ZipEntry("payload.bin"));
            zip.write(new byte[16]);
        }
        manager.upgradeSystem(unsigned.getPath(), 0);
        assertOtaResult("failure");

        File changed = tmp.newFile("changed.zip");
        byte[] bytes = resource("signed.zip");
        // Changing one byte a quarter of the way in keeps the file a zip but breaks its digest, so
        // the reason names the digest, the file stays, and no upgrade state is saved.
        bytes[bytes.length / 4]++;
        Files.write(changed.toPath(), bytes);
        manager.upgradeSystem(changed.getPath(), 0);
        assertTrue(assertOtaResult("failure").contains("digest"));
        assertTrue(changed.exists());
        assertEquals("", KeyValueStore.getUpgradeState(app));
    }

    @Test
    public void installRightNowRebootsIntoRecovery() throws Exception {
        // Mode 1 saves UPGRADE_RIGHT_NOW before the reboot, which only happens once the main
        // looper runs.
        boot("1", "100").upgradeSystem(updateFile.getPath(), 1);
        assertEquals("UPGRADE_RIGHT_NOW", KeyValueStore.getUpgradeState(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertInstalledNow();
    }

    @Test
    public void installFailsWhenUpgradeStateCannotBeSaved() throws Exception {
        ISystemManager manager = boot("1", "100");
        // Replacing the preferences directory with a plain file makes every commit fail, so modes
        // 1 and 2 must both report failure and write neither a boot command nor a command file.
        File prefs = new File(app.getDataDir(), "shared_prefs");
        for (File file : prefs.listFiles()) {
            file.delete();
        }
        assertTrue(prefs.delete() && prefs.createNewFile());
        manager.upgradeSystem(updateFile.getPath(), 1);
        assertOtaResult("failure");
        manager.upgradeSystem(updateFile.getPath(), 2);
        assertOtaResult("failure");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, recovery.bcbCommand);
        assertFalse(RecoveryUtils.commandFile.exists());
    }

    @Test
    public void installNextTimeWritesCommandAndFlagsBoot() throws Exception {
        // Mode 2 writes the update line and a locale line to the command file and sets the boot
        // flag, with no error recorded.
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
        // Without a boot service, next-time mode records an error instead of writing a boot
        // command; the next boot then installs at once and clears the error.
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
        // A new boot count with a new build date deletes the update file and reports success.
        manager = boot("2", "200");
        assertFalse(updateFile.exists());
        assertOtaResult("success");

        manager.upgradeSystem(updateFile.getPath(), 2);
        updateFile.createNewFile();
        // The same boot count again counts as the same boot, so nothing is reported and the file
        // stays.
        boot("2", "200");
        assertTrue(updateFile.exists());
        assertEquals(null, lastBroadcast());

        // A new boot with the build date unchanged reports failure.
        boot("3", "200");
        assertOtaResult("failure");
    }

    @Test
    public void bootResumesDownloadedPackageAndDeletesOldOne() throws Exception {
        // With the download completed and the update file present, boot announces it is ready and
        // deletes the old package in external storage.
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
    public void bootVerifiesAndMovesDownloadWhenUpdateFileIsMissing() throws Exception {
        // With the update file missing, boot verifies the stored download path and moves that file
        // into place.
        installOtaCerts();
        File download = tmp.newFile("download.zip");
        Files.write(download.toPath(), resource("signed.zip"));
        KeyValueStore.setUpgradeState(app, "UPGRADE_DOWNLOAD_COMPLETED");
        KeyValueStore.setOtaFilePath(app, download.getPath());
        boot("1", "100");
        assertMovedAndReady(download);
    }

    @Test
    public void bootInstallsPreinstalledApkOnce() throws Exception {
        File system = new File("/system");
        // The outermost directory this test creates, deleted last during cleanup.
        File top = system.exists() ? new File(system, "preinstall") : system;
        File dir = new File("/system/preinstall");
        assertFalse(dir.exists());
        try {
            assertTrue(dir.mkdirs());
            Files.copy(new File("target/test-app.apk").toPath(), new File(dir, "test-app.apk").toPath());
            boot("1", "100");
            // The first boot starts one install session and saves no record, because the package
            // is not installed yet.
            List<?> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
            assertEquals(1, sessions.size());
            assertFalse(KeyValueStore.hasPreinstallRecord(app, "app.net.testapk"));

            PackageInfo info = new PackageInfo();
            info.packageName = "app.net.testapk";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            // Marking the package installed makes the next boot start no new session and save the
            // record instead.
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
