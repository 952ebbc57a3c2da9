/*
 * Robolectric tests for three helpers: the crash handler writing and pruning log files, the
 * once-per-boot check, and the XML handler that reads a boolean option. Each test uses the
 * application that Robolectric creates, so MTSystemServiceApplication has already installed the
 * crash handler.
 */
package com.sankuai.hardware.mtsystemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import app.net.config.BooleanOption;
import app.net.ethernet.BootState;
import app.net.ethernet.ConfigXmlHandler;
import app.net.ethernet.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void crashWritesLogAndKeepsNewestTwenty() throws Exception {
        // MTSystemServiceApplication.onCreate registered the handler, so it is the default
        // uncaught-exception handler.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(CrashHandler.logDir);
        dir.mkdirs();
        // 21 old logs with modification times one second apart, so old-0 is the oldest.
        for (int i = 0; i < 21; i++) {
            File old = new File(dir, "old-" + i + ".log");
            old.createNewFile();
            old.setLastModified(1000000000000L + i * 1000L);
        }
        // One crash must delete only the oldest old log, keep the next one, and add exactly one
        // new log holding the exception and its stack frames.
        assertTrue(CrashHandler.getInstance().handleCrash(new IllegalStateException("boom")));
        assertFalse(new File(dir, "old-0.log").exists());
        assertTrue(new File(dir, "old-1.log").exists());
        File[] logs = dir.listFiles((d, name) -> !name.startsWith("old-"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: boom\n\tat "));
    }

    @Test
    public void appFirstBootOncePerBoot() {
        Application app = RuntimeEnvironment.getApplication();
        // without a boot count, the boot time tells a new boot
        assertTrue(BootState.isAppFirstBoot(app));
        // A second call in the same boot must be false.
        assertFalse(BootState.isAppFirstBoot(app));
        // Once a boot count appears, the first call sees a new boot and the next call does not;
        // changing the count to 6 counts as a new boot again.
        ShadowSystemProperties.override("persist.sys.boottimes", "5");
        assertTrue(BootState.isAppFirstBoot(app));
        assertFalse(BootState.isAppFirstBoot(app));
        ShadowSystemProperties.override("persist.sys.boottimes", "6");
        assertTrue(BootState.isAppFirstBoot(app));
    }

    /**
     * Parses the XML with a namespace-aware SAX parser into a fresh BooleanOption and returns the
     * value the handler read.
     */
    private boolean parse(String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        ConfigXmlHandler handler = new ConfigXmlHandler(new BooleanOption());
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes()), handler);
        return handler.getConfig().getValue();
    }

    @Test
    public void booleanSettingReadsFalseOnlyForFalse() throws Exception {
        assertFalse(parse("<config><boolean value=\"false\"/></config>"));
        // "no" is not the literal "false", so it reads as true.
        assertTrue(parse("<config><boolean value=\"no\"/></config>"));
    }
}
