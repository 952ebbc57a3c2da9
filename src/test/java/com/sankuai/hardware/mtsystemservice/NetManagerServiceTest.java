package com.sankuai.hardware.mtsystemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.sankuai.hardware.mtsystemservice.service.NetManagerService;
import com.sankuai.hardware.mtsystemservice.stubs.EthernetServiceStandIn;
import com.sankuai.hardware.netmgr.INetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetManagerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records what the service asks of Ethernet, such as the enabled flag.
     */
    private final EthernetServiceStandIn ethernet = new EthernetServiceStandIn();
    private INetManager manager;

    @Before
    public void bind() {
        // Registered before the service is created, because onCreate picks up the ethernet
        // manager.
        shadowOf(app).setSystemService("ethernet", new EthernetManager(app, ethernet));
        NetManagerService service = Robolectric.buildService(NetManagerService.class).create().get();
        // Runs any work posted to the main looper during creation before the binder is used.
        shadowOf(Looper.getMainLooper()).idle();
        manager = INetManager.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void ethernetStaticIpReadsBack() throws Exception {
        List<String> dns = Arrays.asList("192.0.2.53", "192.0.2.54");
        // A /24 prefix is also stored in Settings.System as the mask 255.255.255.0.
        assertTrue(manager.setEthStaticIp("192.0.2.10", 24, "192.0.2.1", dns, 0, 0));
        assertEquals("192.0.2.10", manager.getEthIpAddress());
        assertEquals(24, manager.getEthPrefixLength());
        assertEquals("192.0.2.1", manager.getEthGateway());
        assertEquals(dns, manager.getEthDnsServers());
        assertEquals(0, manager.getEthIpAssignment());
        assertEquals(0, manager.getEthProxySettings());
        assertEquals("192.0.2.10", Settings.System.getString(app.getContentResolver(), "ethernet_static_ip"));
        assertEquals("255.255.255.0", Settings.System.getString(app.getContentResolver(), "ethernet_static_mask"));

        // An octet above 255 makes the call fail and leaves the earlier address in place.
        assertFalse(manager.setEthStaticIp("192.0.2.300", 24, "192.0.2.1", dns, 0, 0));
        assertEquals("192.0.2.10", manager.getEthIpAddress());

        // With only one DNS server the second one is stored as an empty string.
        assertTrue(manager.setEthStaticIp("192.0.2.11", 24, "192.0.2.1", dns.subList(0, 1), 0, 0));
        assertEquals(dns.subList(0, 1), manager.getEthDnsServers());
        assertEquals("", Settings.System.getString(app.getContentResolver(), "ethernet_static_dns2"));
    }

    @Test
    public void ethernetDhcp() throws Exception {
        manager.setEthStaticIp("192.0.2.10", 24, "192.0.2.1", Arrays.asList("192.0.2.53", "192.0.2.54"), 0, 0);
        manager.setEthDHCP();
        // Switching to DHCP sets the assignment to DHCP and writes 0 to ethernet_use_static_ip.
        assertEquals(IpConfiguration.IpAssignment.DHCP.ordinal(), manager.getEthIpAssignment());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "ethernet_use_static_ip"));
    }

    @Test
    public void ethernetEnabledOnlyForListedModels() throws Exception {
        ShadowBuild.setModel("L1531");
        manager.setEthEnabled(false);
        assertFalse(ethernet.enabled);
        ShadowBuild.setModel("robolectric");
        manager.setEthEnabled(true);
        assertFalse(ethernet.enabled);
    }

    @Test
    public void ethernetReadsGiveMinusOneWhenTheyFail() throws Exception {
        assertEquals(-1, manager.getEthIfaceState());
        // Removing the ethernet service and creating another service instance leaves the manager
        // unset, so the already bound binder also reads -1.
        shadowOf(app).setSystemService("ethernet", null);
        Robolectric.buildService(NetManagerService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, manager.getEthIpAssignment());
        assertEquals(-1, manager.getEthProxySettings());
    }

    /**
     * Finds the saved Wi-Fi configuration with this id, or returns null.
     */
    private WifiConfiguration network(int netId) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.networkId == netId) {
                return config;
            }
        }
        return null;
    }

    @Test
    public void wifiStaticIpAndBackToDhcp() throws Exception {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"pos\"";
        int netId = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);

        assertTrue(manager.setWifiStaticIp(netId, "192.0.2.20", 24, "192.0.2.1", "192.0.2.53", "192.0.2.54"));
        WifiConfiguration saved = network(netId);
        assertEquals(IpConfiguration.IpAssignment.STATIC, saved.getIpAssignment());
        assertEquals("192.0.2.20/24", saved.getStaticIpConfiguration().getIpAddress().toString());
        assertEquals("192.0.2.1", saved.getStaticIpConfiguration().getGateway().getHostAddress());
        assertEquals(2, saved.getStaticIpConfiguration().getDnsServers().size());
        assertEquals("192.0.2.54", saved.getStaticIpConfiguration().getDnsServers().get(1).getHostAddress());

        manager.setWifiDHCP(netId);
        assertEquals(IpConfiguration.IpAssignment.DHCP, network(netId).getIpAssignment());
        // A network id that was never added makes the call return false.
        assertFalse(manager.setWifiStaticIp(99, "192.0.2.20", 24, "192.0.2.1", "192.0.2.53", "192.0.2.54"));
    }
}
