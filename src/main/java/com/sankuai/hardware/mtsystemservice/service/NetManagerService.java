/*
 * A bound service exposing Ethernet and Wi-Fi IP settings through the INetManager binder
 * interface. onCreate sets up EthernetUtils' manager, and each binder method forwards to a static
 * EthernetUtils helper with the service as context, returning its result unchanged. Each bind
 * returns a new ServiceBinder, which keeps no state of its own.
 */
package com.sankuai.hardware.mtsystemservice.service;

import app.net.ethernet.EthernetUtils;
import app.net.ethernet.Logger;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sankuai.hardware.netmgr.INetManager;

import java.util.List;

public class NetManagerService extends Service {

    /**
     * Declared as an inner class so that its methods can pass NetManagerService.this as the
     * context.
     */
    public class ServiceBinder extends INetManager.Stub {

        @Override
        public String getEthIpAddress() {
            return EthernetUtils.getIpAddress(NetManagerService.this);
        }

        @Override
        public int getEthPrefixLength() {
            return EthernetUtils.getPrefixLength(NetManagerService.this);
        }

        @Override
        public String getEthGateway() {
            return EthernetUtils.getGatewayAddress(NetManagerService.this);
        }

        @Override
        public List<String> getEthDnsServers() {
            return EthernetUtils.getDnsHostAddresses(NetManagerService.this);
        }

        @Override
        public int getEthIpAssignment() {
            return EthernetUtils.getIpAssignmentOrdinal(NetManagerService.this);
        }

        @Override
        public int getEthProxySettings() {
            return EthernetUtils.getProxySettingsOrdinal(NetManagerService.this);
        }

        @Override
        public void setEthDHCP() {
            EthernetUtils.setEthDhcp(NetManagerService.this);
        }

        @Override
        public void setEthEnabled(boolean enable) {
            EthernetUtils.setEthEnabled(NetManagerService.this, enable);
        }

        @Override
        public int getEthIfaceState() {
            return EthernetUtils.getEthIfaceState(NetManagerService.this);
        }

        /**
         * The interface takes proxyType before ipAssignment, but the helper takes ipAssignment
         * first, so the two swap places here.
         */
        @Override
        public boolean setEthStaticIp(String address, int prefix, String gateway, List<String> dns, int proxyType, int ipAssignment) {
            return EthernetUtils.setEthStaticConfig(NetManagerService.this, address, prefix, gateway, dns, ipAssignment, proxyType);
        }

        /**
         * Here the gateway moves from third place to last, after the two DNS servers.
         */
        @Override
        public boolean setWifiStaticIp(int networkId, String address, int prefix, String gateway, String dns1, String dns2) {
            return EthernetUtils.setStaticIp(NetManagerService.this, networkId, address, prefix, dns1, dns2, gateway);
        }

        @Override
        public void setWifiDHCP(int networkId) {
            EthernetUtils.resetToDhcp(NetManagerService.this, networkId);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any binder call; the tests register the ethernet system service before
        // create so this picks it up.
        EthernetUtils.initEthernetManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Logs the package name of the calling uid, for tracing which client bound.
        Logger.logDebug("onBind:  package:" + this.getPackageManager().getNameForUid(Binder.getCallingUid()));
        return new ServiceBinder();
    }
}
