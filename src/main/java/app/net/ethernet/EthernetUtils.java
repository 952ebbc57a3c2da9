/*
 * Configures and reads Ethernet and Wi-Fi IP settings by reflection on hidden platform classes. An
 * Ethernet manager object is kept in one shared static field, filled by initEthernetManager
 * (posted to the main thread) or by setEthernetManager, and every Ethernet getter and setter reads
 * that field. Static Ethernet setup validates its inputs, mirrors them into Settings.System keys,
 * builds a StaticIpConfiguration and then an IpConfiguration from enum constants found by name,
 * and passes the result to setConfiguration, using the "eth0" overload from API 28. Wi-Fi changes
 * find the saved network by id, then edit its link properties (API 11 to 20) or its static IP
 * configuration (API 21 and up), and finally update, save and re-enable it.
 */
package app.net.ethernet;

import android.content.ContentResolver;
import android.content.Context;
import android.net.LinkAddress;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EthernetUtils {

    /**
     * Shared manager instance, null until setEthernetManager runs; its type is only known at run
     * time, so every use goes through reflection.
     */
    public static Object sEthernetManager;

    /**
     * Switches Ethernet on or off with a call chosen per device model; models not listed only log.
     * Nothing is returned, so a failed call shows up only in the printed stack trace, and the
     * context argument is not read.
     */
    public static void setEthEnabled(Context context, boolean enabled) {
        Object ethernetManager = sEthernetManager;
        Class<?> etherNetM = null;
        Method setEthernetEnabled = null;
        try {
            etherNetM = Class.forName("android.net.EthernetManager");
            setEthernetEnabled = etherNetM.getMethod("setEthernetEnabled", boolean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String model = Build.MODEL;
        Logger.logDebug("setEthEnabled---enable = " + enabled + " model = " + model);
        // Both the stored manager and a successful setEthernetEnabled lookup are required, even
        // for the models that then use start/stop instead.
        if (ethernetManager != null && setEthernetEnabled != null) {
            if ("D1".equals(model) || "t1host".equals(model)) {
                setEthEnabledByStartStop(ethernetManager, enabled);
            } else if ("ACR1.1".equals(model) ||
                    "MT-S1".equals(model) ||
                    "MT-A4".equals(model) ||
                    "MT-A4C".equals(model)) {
                boolean result = false;
                try {
                    // The boxed result is unboxed to boolean; if invoke throws, result stays false
                    // and is logged as such.
                    result = (boolean) setEthernetEnabled.invoke(ethernetManager, enabled);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                Logger.logDebug("setEthEnabled---result = " + result);
            } else if ("L1531".equals(model) || "L1531_d".equals(model)) {
                try {
                    // Same call as the branch above, but its return value is ignored.
                    setEthernetEnabled.invoke(ethernetManager, enabled);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else {
                //不支持
                Logger.logDebug("setEthEnabled---not supported--");
            }
        } else {
            Logger.logDebug("setEthEnabled---mEthernetManager = null--");
        }
    }

    //设置以太网开关
    public static void setEthEnabledByStartStop(Object ethernetManager, boolean enabled) {
        Logger.logDebug("setEthEnabled4Vendor---on = " + enabled);
        try {
            Class<?> etherNetM = Class.forName("android.net.EthernetManager");
            if (enabled) {
                etherNetM.getMethod("start").invoke(ethernetManager);
            } else {
                etherNetM.getMethod("stop").invoke(ethernetManager);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    //设置以太网静态ip,null;dhcp动态ip
    public static boolean setEthStaticConfig(Context context, String ipaddr, int netmask, String gateway, List<String> dns, int ipAssignment, int proxySettings) {
        Object ethernetManager = sEthernetManager;
        Logger.logDebug("setEthStaticConfig---ip = " + ipaddr + " prefixLength = " + netmask
                + " gateway = " + gateway + " ipAssignment = " + ipAssignment + " proxySettings = " + proxySettings);
        //0=表示使用静态IP地址
        //1=表示使用DHCP分配的IP地址
        //2=使用不管
        //如果传入的参数不合法，直接返回false
        if (isInvalidIpv4(ipaddr) || isInvalidIpv4(gateway)
                || isInvalidIpv4(dns.get(0)) || ipAssignment > 2 || proxySettings > 3) {
            // Only upper bounds are checked: a negative ipAssignment or proxySettings passes and
            // takes the default branch in buildIpConfiguration, which gives DHCP and no proxy.
            return false;
        }

        final ContentResolver contentResolver = context.getContentResolver();
        // These keys are written before the manager is touched, so they keep the new values even
        // when a later step returns false.
        Settings.System.putString(contentResolver, "ethernet_static_ip", ipaddr);
        // Stored as dotted text, e.g. a prefix of 24 is written as 255.255.255.0.
        Settings.System.putString(contentResolver, "ethernet_static_mask", prefixLengthToMask(netmask));
        Settings.System.putString(contentResolver, "ethernet_static_gateway", gateway);
        Settings.System.putString(contentResolver, "ethernet_static_dns1", dns.get(0));
        // The second DNS key is left empty for a single entry; buildStaticIpConfiguration uses
        // every entry in the list.
        Settings.System.putString(contentResolver, "ethernet_static_dns2", dns.size() > 1 ? dns.get(1) : "");
        Object staticIpConfiguration = null;

        // Below API 21 staticIpConfiguration stays null, so the method returns false after having
        // written only the settings keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                staticIpConfiguration = buildStaticIpConfiguration(ipaddr, gateway, dns, netmask);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        Object ipConfiguration = null;
        // An unset manager also returns false here, again after the settings have been written.
        if (staticIpConfiguration != null && ethernetManager != null) {
            try {
                // This call also writes ethernet_use_static_ip when ipAssignment is 0, 1 or 2.
                ipConfiguration = buildIpConfiguration(staticIpConfiguration, ipAssignment, proxySettings, contentResolver);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }

        if (ipConfiguration != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The parameter type comes from the built object's runtime class, and
                    // getDeclaredMethod finds only methods declared on the manager's own class,
                    // not inherited ones.
                    ethernetManager.getClass().getDeclaredMethod("setConfiguration", String.class, ipConfiguration.getClass()).invoke(ethernetManager, "eth0", ipConfiguration);
                } else {
                    ethernetManager.getClass().getDeclaredMethod("setConfiguration", ipConfiguration.getClass()).invoke(ethernetManager, ipConfiguration);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Wi-Fi helper for API 11 to 20: from API 14 it replaces all routes of the config's
     * linkProperties with a single route built from the gateway; below that it appends the gateway
     * to the gateway list. Returns without change when linkProperties holds null; a missing field
     * throws NoSuchFieldException instead.
     */
    public static void setGatewayRoute(InetAddress gateway, WifiConfiguration wifiConfig)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {
        Object linkProperties = getFieldValue(wifiConfig, "linkProperties");
        if (linkProperties == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Class laClass = Class.forName("android.net.RouteInfo");
            Constructor laConstructor = laClass.getConstructor(new Class[]{InetAddress.class});
            Object routeInfo = laConstructor.newInstance(gateway);

            ArrayList mRoutes = (ArrayList) getPrivateField(linkProperties, "mRoutes");
            // Clearing first leaves exactly one route, the new one.
            mRoutes.clear();
            mRoutes.add(routeInfo);
        } else {
            ArrayList mGateways = (ArrayList) getPrivateField(linkProperties, "mGateways");
            // Nothing is cleared on this path, so earlier gateways stay ahead of the new one.
            mGateways.add(gateway);
        }
    }

    /**
     * Replaces every address on the config's linkProperties with one LinkAddress of inetAddr and
     * prefixLength, or does nothing when linkProperties is null.
     */
    public static void setLinkAddress(InetAddress inetAddr, int prefixLength, WifiConfiguration wifiConfig)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {
        Object linkProperties = getFieldValue(wifiConfig, "linkProperties");
        if (linkProperties == null) {
            return;
        }

        Class laClass = Class.forName("android.net.LinkAddress");
        Constructor laConstructor = laClass.getConstructor(new Class[]{InetAddress.class, int.class});
        Object linkAddress = laConstructor.newInstance(inetAddr, prefixLength);

        ArrayList mLinkAddresses = (ArrayList) getPrivateField(linkProperties, "mLinkAddresses");
        mLinkAddresses.clear();
        mLinkAddresses.add(linkAddress);
    }

    /**
     * Sets the config's public ipAssignment enum field to the constant named by assign, e.g.
     * "STATIC"; an unknown name makes Enum.valueOf throw IllegalArgumentException.
     */
    public static void setIpAssignment(String assign, WifiConfiguration wifiConfig) throws IllegalAccessException, NoSuchFieldException {
        setEnumField(wifiConfig, assign, "ipAssignment");
    }

    /**
     * Switches a saved Wi-Fi network to DHCP and returns the result of the final enableNetwork
     * call. It returns false when Wi-Fi is off, when no saved network has netId, or when any
     * reflective step throws.
     */
    public static boolean resetToDhcp(Context context, int netId) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return false;
        }
        WifiConfiguration config = null;
        // getConfiguredNetworks can return null, which is handled like an empty list.
        List<WifiConfiguration> netWokrList = wifiManager.getConfiguredNetworks();
        if (netWokrList != null) {
            for (WifiConfiguration c : netWokrList) {
                if (c.networkId == netId) {
                    config = c;
                    break;
                }
            }
        }

        if (config == null) {
            return false;
        }
        boolean isSuccesed = false;
        try {
            // The enum class is taken from the current value's runtime class, so getIpAssignment
            // must return non-null, otherwise the NullPointerException ends the attempt with
            // false.
            Class<?> ipAssignment = config.getClass().getMethod("getIpAssignment").invoke(config).getClass();
            Object staticIpConfig = config.getClass().getMethod("getStaticIpConfiguration").invoke(config);
            config.getClass().getMethod("setIpAssignment", ipAssignment).invoke(config, Enum.valueOf((Class<Enum>) ipAssignment, "DHCP"));
            if (staticIpConfig != null) {
                // Clearing the old static data keeps stale addresses out of the config once it is
                // DHCP.
                staticIpConfig.getClass().getMethod("clear").invoke(staticIpConfig);
            }

            boolean saved = false;
            // updateNetwork returns -1 on failure, and only then is saving skipped; reassociate
            // runs only when saveConfiguration reported success.
            if (wifiManager.updateNetwork(config) != -1) {
                saved = wifiManager.saveConfiguration();
            }
            if (saved) {
                wifiManager.reassociate();
            }

            // Whatever the save result, the config is added again, the returned id is disabled and
            // then enabled with true as second argument, and that last result is what the method
            // returns.
            int update = wifiManager.addNetwork(config);
            wifiManager.disableNetwork(update);
            isSuccesed = wifiManager.enableNetwork(update, true);
        } catch (Exception e) {
            // ignored, reports failure
        }
        return isSuccesed;
    }

    /**
     * Gives a saved Wi-Fi network a static address, gateway and DNS, with three paths chosen by
     * API level. All four addresses must be valid IPv4 text and netmask at most 32; false is also
     * returned when Wi-Fi is off or no saved network has netId.
     */
    public static boolean setStaticIp(Context context, int netId, String ipaddr, int netmask, String dns1, String dns2, String gateway) {
        //0=表示使用静态IP地址
        //1=表示使用DHCP分配的IP地址
        //2=使用不管
        //如果传入的参数不合法，直接返回false
        if (isInvalidIpv4(ipaddr) || isInvalidIpv4(gateway)
                || isInvalidIpv4(dns1) || isInvalidIpv4(dns2) || netmask > 32) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return false;
        }

        WifiConfiguration config = null;
        List<WifiConfiguration> netWokrList = wifiManager.getConfiguredNetworks();
        if (netWokrList != null) {
            for (WifiConfiguration c : netWokrList) {
                if (c.networkId == netId) {
                    config = c;
                    break;
                }
            }
        }

        if (config == null) {
            return false;
        }

        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 11 only two system settings are written and true is returned; netmask, gateway
        // and both DNS servers are not stored on this path.
        if (sdkInt < Build.VERSION_CODES.HONEYCOMB) {
            final ContentResolver contentResolver = context.getContentResolver();
            Settings.System.putInt(contentResolver, "wifi_use_static_ip", 1);
            Settings.System.putString(contentResolver, "wifi_static_ip", ipaddr);
            return true;
        }
        // API 11 to 20: the config's linkProperties are edited in place through the helpers above,
        // and only dns1 is applied.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            try {
                setIpAssignment("STATIC", config);
                setLinkAddress(InetAddress.getByName(ipaddr), netmask, config);
                setGatewayRoute(InetAddress.getByName(gateway), config);
                setDnsServer(InetAddress.getByName(dns1), config);

                int update = wifiManager.updateNetwork(config);
                boolean updated = (update != -1);
                if (updated) {
                    // Disconnect, save, enable and reconnect run in that order, and only when
                    // updateNetwork accepted the change.
                    wifiManager.disconnect();
                    wifiManager.saveConfiguration();
                    wifiManager.enableNetwork(config.networkId, true);
                    wifiManager.reconnect();
                }

                System.out.println("静态ip设置成功！");
                // Reached even when updateNetwork returned -1; only an exception from the steps
                // above leads to false.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("静态ip设置失败！");
                return false;
            }
        }

        boolean isSuccesed = false;
        try {
            // API 21 and up: the same reflective pattern as resetToDhcp, but with STATIC and a
            // filled StaticIpConfiguration.
            Class<?> ipAssignment = config.getClass().getMethod("getIpAssignment").invoke(config).getClass();
            Object staticIpConfig = config.getClass().getMethod("getStaticIpConfiguration").invoke(config);

            Log.e("wifiConfig.getClass()", config.getClass().toString());

            config.getClass().getMethod("setIpAssignment", ipAssignment).invoke(config, Enum.valueOf((Class<Enum>) ipAssignment, "STATIC"));

            // 静态IP地址
            if (staticIpConfig == null) {
                Log.e("静态IP模式", "staticConf==null");
                // A new StaticIpConfiguration is created when the config has none, so the fields
                // below can be set.
                staticIpConfig = Class.forName("android.net.StaticIpConfiguration").newInstance();
            }

            // LinkAddress is public, but its (InetAddress, int) constructor is reached by
            // reflection.
            LinkAddress linkAddress = LinkAddress.class.getConstructor(InetAddress.class, int.class).newInstance(InetAddress.getByName(ipaddr), netmask);
            staticIpConfig.getClass().getField("ipAddress").set(staticIpConfig, linkAddress);
            staticIpConfig.getClass().getField("gateway").set(staticIpConfig, InetAddress.getByName(gateway));

            // The list is edited in place, so the object's own dnsServers list ends with exactly
            // dns1 then dns2.
            List<InetAddress> listdns = (List<InetAddress>) staticIpConfig.getClass().getField("dnsServers").get(staticIpConfig);
            listdns.clear();
            listdns.add(InetAddress.getByName(dns1));
            listdns.add(InetAddress.getByName(dns2));

            // The setter is looked up with the object's runtime class as its parameter type.
            config.getClass().getMethod("setStaticIpConfiguration", staticIpConfig.getClass()).invoke(config, staticIpConfig);

            int update = wifiManager.updateNetwork(config);
            boolean saved = (update != -1);
            Log.e("result", "" + saved);

            if (saved) {
                saved = wifiManager.saveConfiguration();
            }
            Log.e("saveConfiguration", "" + saved);

            if (saved) {
                wifiManager.reassociate();
            }

            // As in resetToDhcp, the outcome is the final enableNetwork result, not the save
            // result.
            update = wifiManager.addNetwork(config);
            wifiManager.disableNetwork(update);
            isSuccesed = wifiManager.enableNetwork(update, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccesed;
    }

    /**
     * Stores the manager for every other Ethernet method and returns the stored value, which may
     * be null.
     */
    public static Object setEthernetManager(Object ethernetManager) {
        sEthernetManager = ethernetManager;
        return sEthernetManager;
    }

    /**
     * Reads the dnsServers list of the Ethernet static configuration and returns that list object
     * itself. Returns null below API 21, and throws NullPointerException when the manager is unset
     * or the configuration has no static part.
     */
    public static List<InetAddress> getDnsAddresses(Context context)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        ArrayList<InetAddress> dnsAddresses = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Object staticIpConfiguration = getStaticIpConfiguration(context);
            dnsAddresses = (ArrayList) staticIpConfiguration.getClass().getDeclaredField("dnsServers").get(staticIpConfiguration);
        }
        return dnsAddresses;
    }


    /**
     * Reads a field declared on the object's exact class, private ones included; inherited fields
     * are not found and give NoSuchFieldException.
     */
    public static Object getPrivateField(Object obj, String fieldname)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = obj.getClass().getDeclaredField(fieldname);
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * Converts each DNS address to its text form in order. Returns null below API 21 or when any
     * step throws, so callers must handle null.
     */
    public static List<String> getDnsHostAddresses(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                List<InetAddress> dnsAddressesList = getDnsAddresses(context);
                List<String> dnsAddressesStringList = new ArrayList<String>();
                for (int i = 0; i < dnsAddressesList.size(); i++) {
                    dnsAddressesStringList.add(dnsAddressesList.get(i).getHostAddress());
                }
                return dnsAddressesStringList;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Gateway as text, or an empty string below API 21 or on any failure, including an unset
     * gateway.
     */
    public static String getGatewayAddress(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                return getGateway(context).getHostAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static int getEthIfaceState(Context context) {
        Object ethernetManager = sEthernetManager;
        Class<?> etherNetM = null;
        Method getEthernetIfaceState = null;
        try {
            etherNetM = Class.forName("android.net.EthernetManager");
            getEthernetIfaceState = etherNetM.getMethod("getEthernetIfaceState");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // The return value tells three cases apart: 0 when the manager was never set, -1 when the
        // lookup or the call failed, and otherwise the value the manager reports.
        if (ethernetManager != null) {
            // A failed method lookup leaves getEthernetIfaceState null; invoking it then throws
            // inside this try, so -1 is kept.
            int result = -1;
            try {
                result = (int) getEthernetIfaceState.invoke(ethernetManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        } else {
            Logger.logDebug("getEthIfaceState---mEthernetManager = null--");
            return 0;
        }
    }

    /**
     * Address text of the Ethernet static configuration, or an empty string below API 21 or on any
     * failure.
     */
    public static String getIpAddress(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                return getLinkAddress(context).getAddress().getHostAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Position of the current IpAssignment constant in its platform enum's declaration order, or
     * -1 when reading it failed.
     */
    public static int getIpAssignmentOrdinal(Context context) {
        Enum<?> ipAssignment = null;
        try {
            ipAssignment = getIpAssignment(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ipAssignment == null ? -1 : ipAssignment.ordinal();
    }

    /**
     * Prefix length of the static address, 0 below API 21 or on failure.
     */
    public static int getPrefixLength(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                return getLinkAddress(context).getPrefixLength();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Same as getIpAssignmentOrdinal, for the proxy settings enum.
     */
    public static int getProxySettingsOrdinal(Context context) {
        Enum<?> proxySettings = null;
        try {
            proxySettings = getProxySettings(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return proxySettings == null ? -1 : proxySettings.ordinal();
    }

    /**
     * Fetches the Ethernet manager asynchronously on the main thread: the field is set only after
     * the posted task runs, so code that runs right after this call still sees null. The service
     * name is read from Context.ETHERNET_SERVICE by reflection; if that field or the service
     * lookup fails, the error is printed and the manager stays unset.
     */
    public static void initEthernetManager(final Context context) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String service = (String) Context.class.getField("ETHERNET_SERVICE").get(null);
                    setEthernetManager(context.getSystemService(service));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads a public field, inherited ones included, unlike getPrivateField.
     */
    public static Object getFieldValue(Object obj, String fieldname)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = obj.getClass().getField(fieldname);
        return field.get(obj);
    }

    /**
     * Gateway of the Ethernet static configuration, null below API 21; throws when the manager is
     * unset.
     */
    public static InetAddress getGateway(Context context)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        InetAddress gateway = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Object staticIpConfiguration = getStaticIpConfiguration(context);
            gateway = (InetAddress) staticIpConfiguration.getClass().getDeclaredField("gateway").get(staticIpConfiguration);
        }
        return gateway;
    }

    /**
     * Fetches the manager's current IpConfiguration and returns its IpAssignment enum; throws when
     * the manager is unset.
     */
    public static Enum<?> getIpAssignment(Context context)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object ethernetManager = sEthernetManager;
        Object ipConfiguration = null;
        // Like setEthStaticConfig, this picks the "eth0" overload on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ipConfiguration = ethernetManager.getClass().getMethod("getConfiguration", String.class).invoke(ethernetManager, "eth0");
        } else {
            ipConfiguration = ethernetManager.getClass().getMethod("getConfiguration").invoke(ethernetManager);
        }
        return (Enum<?>) ipConfiguration.getClass().getMethod("getIpAssignment").invoke(ipConfiguration);
    }

    /**
     * Collects the constants of every enum nested in the given class, keyed as
     * SimpleName.CONSTANT, e.g. IpAssignment.DHCP. Nested classes that are not enums return null
     * from getEnumConstants and are skipped; a key that is absent yields null from get, and
     * callers store that null as is.
     */
    public static Map<String, Object> getEnumConstantsMap(Class<?> classes) {
        Map<String, Object> mConstantsMap = new HashMap<>();
        for (Class<?> cls : classes.getDeclaredClasses()) {
            Object[] objs = cls.getEnumConstants();
            if (objs != null) {
                for (Object obj : objs) {
                    mConstantsMap.put(cls.getSimpleName() + "." + obj.toString(), obj);
                }
            }
        }
        return mConstantsMap;
    }

    /**
     * Static LinkAddress of the Ethernet configuration, null below API 21.
     */
    public static LinkAddress getLinkAddress(Context context)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        LinkAddress linkAddress = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Object staticIpConfiguration = getStaticIpConfiguration(context);
            linkAddress = (LinkAddress) staticIpConfiguration.getClass().getDeclaredField("ipAddress").get(staticIpConfiguration);
        }
        return linkAddress;
    }

    /**
     * Turns a prefix length into a dotted netmask string. Example for 20: mask is 0xfffff000,
     * octets taken from low to high are 0, 240, 255, 255, and stored in reverse they print as
     * 255.255.240.0.
     */
    public static String prefixLengthToMask(int prefixLength) {
        // The shift fills the top prefixLength bits with ones, e.g. 24 gives 0xffffff00, which
        // prints as 255.255.255.0. Java masks an int shift count to its low five bits, so 0 shifts
        // by 32 mod 32 = 0 and gives 255.255.255.255.
        int mask = 0xffffffff << (32 - prefixLength);
        int partsNum = 4;
        int bitsOfOnePart = 8;
        int partMask = (1 << bitsOfOnePart) - 1;

        int[] parts = new int[partsNum];
        for (int i = 0; i < partsNum; i++) {
            // Octets are taken from the lowest byte up and stored from the end backwards, so
            // parts[0] holds the most significant byte. The & partMask (0xff) drops the sign bits
            // that >> copies down from a negative mask.
            parts[partsNum - 1 - i] = (mask >> (i * bitsOfOnePart)) & partMask;
        }

        // Joined with dots, starting from the most significant octet.
        String siteMask = parts[0] + "";
        for (int i = 1; i < partsNum; i++) {
            siteMask += "." + parts[i];
        }
        return siteMask;
    }

    /**
     * Same lookup as getIpAssignment, returning the ProxySettings enum.
     */
    public static Enum<?> getProxySettings(Context context)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object ethernetManager = sEthernetManager;
        Object ipConfiguration = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ipConfiguration = ethernetManager.getClass().getMethod("getConfiguration", String.class).invoke(ethernetManager, "eth0");
        } else {
            ipConfiguration = ethernetManager.getClass().getMethod("getConfiguration").invoke(ethernetManager);
        }
        return (Enum<?>) ipConfiguration.getClass().getMethod("getProxySettings").invoke(ipConfiguration);
    }

    /**
     * Uses getDeclaredMethod, so getConfiguration must be declared on the manager's own class.
     * Returns the configuration's static part, which may be null.
     */
    public static Object getStaticIpConfiguration(Context context)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object ethernetManager = sEthernetManager;
        Object ipConfiguration = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ipConfiguration = ethernetManager.getClass().getDeclaredMethod("getConfiguration", String.class).invoke(ethernetManager, "eth0");
        } else {
            ipConfiguration = ethernetManager.getClass().getDeclaredMethod("getConfiguration").invoke(ethernetManager);
        }
        return ipConfiguration.getClass().getMethod("getStaticIpConfiguration").invoke(ipConfiguration);
    }

    // returns true when the address is NOT a valid IPv4 address
    public static boolean isInvalidIpv4(String ipaddr) {
        Logger.logDebug("NetManagerService---Ipv4-check--ipAddress = " + ipaddr);
        String check = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(ipaddr);
        return !matcher.matches();
    }

    /**
     * Creates a new IpConfiguration holding the given static part, then sets ipAssignment and
     * proxySettings from numeric codes by looking up enum constants by name. Codes outside the
     * listed cases give DHCP and NONE. For codes 0 to 2 ethernet_use_static_ip is also written,
     * with 1 only for static; the default branch leaves that setting as it was.
     */
    public static Object buildIpConfiguration(Object staticIpConfiguration, int ipAssignment, int proxySettings, ContentResolver resolver) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException {
        Class<?> ipConfigurationClass = Class.forName("android.net.IpConfiguration");
        Object ipConfiguration = ipConfigurationClass.newInstance();
        ipConfigurationClass.getField("staticIpConfiguration").set(ipConfiguration, staticIpConfiguration);
        Map<String, Object> mConstants = getEnumConstantsMap(ipConfigurationClass);

        Field ipAssignmentField = ipConfigurationClass.getField("ipAssignment");
        // 0=表示使用静态IP地址。
        // 1=表示使用DHCP分配的IP地址。
        // 2=使用不管
        switch (ipAssignment) {
            case 0:
                ipAssignmentField.set(ipConfiguration, mConstants.get("IpAssignment.STATIC"));
                Settings.System.putInt(resolver, "ethernet_use_static_ip", 1);
                break;
            case 1:
                ipAssignmentField.set(ipConfiguration, mConstants.get("IpAssignment.DHCP"));
                Settings.System.putInt(resolver, "ethernet_use_static_ip", 0);
                break;
            case 2:
                ipAssignmentField.set(ipConfiguration, mConstants.get("IpAssignment.UNASSIGNED"));
                Settings.System.putInt(resolver, "ethernet_use_static_ip", 0);
                break;
            default:
                ipAssignmentField.set(ipConfiguration, mConstants.get("IpAssignment.DHCP"));
                break;
        }

        Field proxySettingsField = ipConfigurationClass.getField("proxySettings");
        switch (proxySettings) {
            case 0:
                proxySettingsField.set(ipConfiguration, mConstants.get("ProxySettings.NONE"));
                break;
            case 1:
                proxySettingsField.set(ipConfiguration, mConstants.get("ProxySettings.STATIC"));
                break;
            case 2:
                proxySettingsField.set(ipConfiguration, mConstants.get("ProxySettings.UNASSIGNED"));
                break;
            case 3:
                proxySettingsField.set(ipConfiguration, mConstants.get("ProxySettings.PAC"));
                break;
            default:
                proxySettingsField.set(ipConfiguration, mConstants.get("ProxySettings.NONE"));
                break;
        }
        return ipConfiguration;
    }

    /**
     * Builds an android.net.LinkAddress for ipaddr and netmask; InetAddress.getByName parses
     * numeric text directly but resolves a hostname.
     */
    public static Object buildLinkAddress(String ipaddr, int netmask)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, UnknownHostException {
        final Class<?> linkAddressClass = Class.forName("android.net.LinkAddress");
        final Constructor<?> ipAddressConstructor = linkAddressClass.getDeclaredConstructor(new Class[]{
                InetAddress.class, int.class});
        return ipAddressConstructor.newInstance(InetAddress.getByName(ipaddr), netmask);
    }

    /**
     * Creates a StaticIpConfiguration with the address, the gateway and every DNS entry of the
     * list in order; any entry that cannot be resolved throws and nothing is returned.
     */
    public static Object buildStaticIpConfiguration(String ipaddr, String gateway,
                                                    List<String> dns, int netmask) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException, UnknownHostException {
        final Class<?> staticIpConfigurationClass = Class.forName("android.net.StaticIpConfiguration");
        Object staticIpConfiguration = staticIpConfigurationClass.newInstance();
        Field ipAddressField = staticIpConfigurationClass.getField("ipAddress");
        Field gatewayField = staticIpConfigurationClass.getField("gateway");
        Field dnsServersField = staticIpConfigurationClass.getField("dnsServers");
        ipAddressField.set(staticIpConfiguration, buildLinkAddress(ipaddr, netmask));
        gatewayField.set(staticIpConfiguration, InetAddress.getByName(gateway));
        List<InetAddress> mDnsServers = (List<InetAddress>) dnsServersField.get(staticIpConfiguration);
        // The list is taken from the new object and filled in place.
        mDnsServers.clear();
        for (int i = 0; i < dns.size(); i++) {
            mDnsServers.add(InetAddress.getByName(dns.get(i)));
        }
        return staticIpConfiguration;
    }

    /**
     * Replaces the DNS list of the config's linkProperties with the single server, or does nothing
     * when linkProperties is null.
     */
    public static void setDnsServer(InetAddress dnsServer, WifiConfiguration wifiConfig) throws IllegalAccessException, NoSuchFieldException {
        Object linkProperties = getFieldValue(wifiConfig, "linkProperties");
        if (linkProperties == null) {
            return;
        }

        ArrayList mDnses = (ArrayList) getPrivateField(linkProperties, "mDnses");
        mDnses.clear();
        mDnses.add(dnsServer);
    }

    /**
     * Assigns the enum constant named value to the public field name, using the field's declared
     * type as the enum class.
     */
    public static void setEnumField(Object obj, String value, String name)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = obj.getClass().getField(name);
        field.set(obj, Enum.valueOf((Class<Enum>) field.getType(), value));
    }

    /**
     * Puts the Ethernet interface on DHCP by sending a new IpConfiguration in which only
     * ipAssignment is set. ethernet_use_static_ip is written to 0 at the end in every case, even
     * when the manager is unset or the call threw.
     */
    public static void setEthDhcp(Context context) {
        Object ethernetManager = sEthernetManager;
        //设置静态ip时会附带此设置
        //下面是把原本的设置属性设为dhcp,
        try {
            Class<?> ipConfigurationClass = Class.forName("android.net.IpConfiguration");
            Object ipConfiguration = ipConfigurationClass.newInstance();
            Field ipAssignmentField = ipConfigurationClass.getField("ipAssignment");
            Map<String, Object> mConstants = getEnumConstantsMap(ipConfigurationClass);

            ipAssignmentField.set(ipConfiguration, mConstants.get("IpAssignment.DHCP"));
            if (ethernetManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Same overload choice as in setEthStaticConfig.
                    ethernetManager.getClass().getDeclaredMethod("setConfiguration", String.class, ipConfiguration.getClass()).invoke(ethernetManager, "eth0", ipConfiguration);
                } else {
                    ethernetManager.getClass().getDeclaredMethod("setConfiguration", ipConfiguration.getClass()).invoke(ethernetManager, ipConfiguration);
                }
            } else {
                Logger.logDebug("setEthDHCP---mEthernetManager = null--");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Settings.System.putInt(context.getContentResolver(), "ethernet_use_static_ip", 0);
    }
}
