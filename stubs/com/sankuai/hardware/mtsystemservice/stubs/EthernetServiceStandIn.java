package com.sankuai.hardware.mtsystemservice.stubs;

import android.net.IEthernetManager;
import android.net.IpConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's Ethernet system service ("ethernet"), which Robolectric lacks. It
 * keeps the IpConfiguration set for each interface, and the enabled flag, in memory. Register it
 * wrapped in the platform's own client: new android.net.EthernetManager(context, standIn).
 */
public class EthernetServiceStandIn extends IEthernetManager.Default {
    public final Map<String, IpConfiguration> configurations = new HashMap<>();
    public boolean enabled = true;

    @Override
    public IpConfiguration getConfiguration(String iface) {
        IpConfiguration configuration = configurations.get(iface);
        return configuration != null ? new IpConfiguration(configuration) : new IpConfiguration();
    }

    @Override
    public void setConfiguration(String iface, IpConfiguration configuration) {
        configurations.put(iface, new IpConfiguration(configuration));
    }

    @Override
    public void setEthernetEnabled(boolean enabled) {
        // Only keeps the flag; the platform service switches interfaces on or off.
        this.enabled = enabled;
    }
}
