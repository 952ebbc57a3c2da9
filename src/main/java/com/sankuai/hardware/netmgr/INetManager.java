/*
 * Defines a Binder IPC contract for reading and changing wired Ethernet settings and for switching
 * a Wi-Fi network, chosen by id, between static addressing and DHCP. On the serving side a Stub
 * subclass's onTransact matches the code, checks the interface token, reads the arguments in a
 * fixed order, calls the abstract method and writes an exception header and then any result. Proxy
 * mirrors this on the calling side. asInterface picks the local object or wraps the binder in a
 * Proxy. A process-wide fallback set through setDefaultImpl serves calls the remote side does not
 * handle.
 */
package com.sankuai.hardware.netmgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Each abstract method is reached either directly on a same-process Stub or through Proxy, so an
 * implementation may be entered from Binder threads as well as from local callers.
 */
public interface INetManager extends IInterface
{
    ///////////////////////////////////////////////////////////////////////////
    // remotable method
    ///////////////////////////////////////////////////////////////////////////
    String getEthIpAddress() throws RemoteException;

    int getEthPrefixLength() throws RemoteException;

    String getEthGateway() throws RemoteException;

    List<String> getEthDnsServers() throws RemoteException;

    /**
     * Returned as a bare int; callers see whatever code the serving implementation chooses, and
     * Default reports 0.
     */
    int getEthIpAssignment() throws RemoteException;

    int getEthProxySettings() throws RemoteException;

    /**
     * Takes no arguments, so its transaction carries only the interface token, and its reply
     * carries only the exception header.
     */
    void setEthDHCP() throws RemoteException;

    /**
     * The flag crosses the wire as an int, 1 or 0, and the serving side treats any nonzero value
     * as true.
     */
    void setEthEnabled(boolean en) throws RemoteException;

    int getEthIfaceState() throws RemoteException;

    /**
     * Arguments are parceled in declaration order (string, int, string, string list, int, int),
     * and Stub reads them back in that same order, so reordering parameters means changing both
     * sides together.
     */
    boolean setEthStaticIp(String address, int prefix, String gateway, List<String> dns, int proxyType, int ipAssignment) throws RemoteException;

    /**
     * The network id is written first, ahead of the address fields; the boolean result travels
     * back as an int where nonzero means true.
     */
    boolean setWifiStaticIp(int networkId, String address, int prefix, String gateway, String dns1, String dns2) throws RemoteException;

    void setWifiDHCP(int networkId) throws RemoteException;

    ///////////////////////////////////////////////////////////////////////////
    // inner class
    ///////////////////////////////////////////////////////////////////////////
    abstract class Stub extends Binder implements INetManager {
        /**
         * Written as the header of every request and checked by enforceInterface on receipt, so
         * both ends must hold the identical string or every call is rejected.
         */
        private static final  String DESCRIPTOR = "com.sankuai.hardware.netmgr.INetManager";
        /**
         * Codes are assigned by these offsets, not by the order of the interface methods; a peer
         * built with different offsets would run the wrong method, so existing values must stay
         * fixed and new calls take fresh offsets.
         */
        public static final int TRANSACTION_setEthStaticIp = IBinder.FIRST_CALL_TRANSACTION + 0;
        public static final int TRANSACTION_getEthIpAddress = IBinder.FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_getEthPrefixLength = IBinder.FIRST_CALL_TRANSACTION + 2;
        public static final int TRANSACTION_getEthGateway = IBinder.FIRST_CALL_TRANSACTION + 3;
        public static final int TRANSACTION_getEthDnsServers = IBinder.FIRST_CALL_TRANSACTION + 4;
        public static final int TRANSACTION_getEthIpAssignment = IBinder.FIRST_CALL_TRANSACTION + 5;
        public static final int TRANSACTION_getEthProxySettings = IBinder.FIRST_CALL_TRANSACTION + 6;
        public static final int TRANSACTION_setEthDHCP = IBinder.FIRST_CALL_TRANSACTION + 7;
        public static final int TRANSACTION_setEthEnabled = IBinder.FIRST_CALL_TRANSACTION + 8;
        public static final int TRANSACTION_getEthIfaceState = IBinder.FIRST_CALL_TRANSACTION + 9;
        public static final int TRANSACTION_setWifiStaticIp = IBinder.FIRST_CALL_TRANSACTION + 10;
        public static final int TRANSACTION_setWifiDHCP = IBinder.FIRST_CALL_TRANSACTION + 11;


        /**
         * Attaching this object under DESCRIPTOR lets queryLocalInterface on it return the object
         * itself, which is what lets asInterface skip the Proxy in the serving process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process and
         * implements INetManager, and otherwise a new Proxy over the binder, so local callers make
         * plain method calls with no parceling.
         */
        public static INetManager asInterface(IBinder obj) {
            if (null == obj)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof INetManager)
                return (INetManager) iin;
            return new INetManager.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // default implement
        public static boolean setDefaultImpl(INetManager impl) {
            // A second registration throws even when the new argument is null; a null first
            // argument returns false and leaves the fallback unset, so a later non-null call still
            // succeeds.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        /**
         * Read by every Proxy method on each call, so a fallback registered later still applies to
         * proxies created earlier.
         */
        public static INetManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The reply holds the exception header first and the result second, matching what Proxy
         * reads; the returned flag tells the Binder runtime whether this code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
            throws RemoteException {
            boolean ret = false;
            switch(code) {
                // Answers the runtime's query for the descriptor without checking a token, since
                // this request carries none.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    ret = true;
                } break;

                case TRANSACTION_getEthIpAddress: {
                    // Rejects a request whose header is not DESCRIPTOR before anything is read or
                    // any method runs.
                    data.enforceInterface(DESCRIPTOR);
                    String eth_address = this.getEthIpAddress();
                    // Writing the no-exception header before the value is required because the
                    // caller's readException consumes it before reading the result.
                    reply.writeNoException();
                    reply.writeString(eth_address);
                    ret = true;
                } break;

                case TRANSACTION_getEthPrefixLength: {
                    data.enforceInterface(DESCRIPTOR);
                    int prefix_len = this.getEthPrefixLength();
                    reply.writeNoException();
                    reply.writeInt(prefix_len);
                    ret = true;
                } break;

                case TRANSACTION_getEthGateway: {
                    data.enforceInterface(DESCRIPTOR);
                    String gateway = this.getEthGateway();
                    reply.writeNoException();
                    reply.writeString(gateway);
                    ret = true;
                } break;

                case TRANSACTION_getEthDnsServers: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> list = this.getEthDnsServers();
                    reply.writeNoException();
                    // A null list from the implementation is written as a null list, which the
                    // caller's createStringArrayList reads back as null rather than empty.
                    reply.writeStringList(list);
                    ret = true;
                }  break;

                case TRANSACTION_getEthProxySettings: {
                    data.enforceInterface(DESCRIPTOR);
                    int proxy_settings = this.getEthProxySettings();
                    reply.writeNoException();
                    reply.writeInt(proxy_settings);
                    ret = true;
                } break;

                case TRANSACTION_getEthIpAssignment: {
                    data.enforceInterface(DESCRIPTOR);
                    int ip_assignment = this.getEthIpAssignment();
                    reply.writeNoException();
                    reply.writeInt(ip_assignment);
                    ret = true;
                } break;

                case TRANSACTION_getEthIfaceState: {
                    data.enforceInterface(DESCRIPTOR);
                    int iface_state = this.getEthIfaceState();
                    reply.writeNoException();
                    reply.writeInt(iface_state);
                    ret = true;
                } break;

                case TRANSACTION_setEthStaticIp: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the write order in Proxy.setEthStaticIp exactly; a single
                    // swap shifts every later field and feeds wrong values into the call.
                    String eth_address = data.readString();
                    int prefix = data.readInt();
                    String gateway = data.readString();
                    List<String> list = data.createStringArrayList();
                    int proxy_type = data.readInt();
                    int ip_assignment = data.readInt();
                    boolean result = this.setEthStaticIp(eth_address, prefix, gateway, list, proxy_type, ip_assignment);
                    reply.writeNoException();
                    // The boolean is sent as an int, 1 for true and 0 for false, to be decoded by
                    // the caller's nonzero test.
                    reply.writeInt((result ? 1: 0));
                    ret = true;
                } break;

                case TRANSACTION_setEthDHCP: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setEthDHCP();
                    reply.writeNoException();
                    ret = true;
                } break;

                case TRANSACTION_setEthEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int becomes true, so a value of 2 would also enable.
                    boolean isEnabled = (0 != data.readInt());
                    this.setEthEnabled(isEnabled);
                    reply.writeNoException();
                    ret = true;
                } break;

                case TRANSACTION_setWifiStaticIp: {
                    data.enforceInterface(DESCRIPTOR);
                    // Order here is int, string, int, then three strings, mirroring
                    // Proxy.setWifiStaticIp.
                    int netId = data.readInt();
                    String ipAddr = data.readString();
                    int prefix = data.readInt();
                    String gateway = data.readString();
                    String dns1 = data.readString();
                    String dns2 = data.readString();
                    boolean result = this.setWifiStaticIp(netId, ipAddr, prefix, gateway, dns1, dns2);
                    reply.writeNoException();
                    reply.writeInt((result ? 1 : 0));
                    ret = true;
                } break;

                case TRANSACTION_setWifiDHCP: {
                    data.enforceInterface(DESCRIPTOR);
                    int netId = data.readInt();
                    this.setWifiDHCP(netId);
                    reply.writeNoException();
                    ret = true;
                } break;


                default: {
                    // Unknown codes go to Binder's own handling, which returns false for codes it
                    // does not recognise; the calling Proxy sees that false and may fall back to
                    // the default implementation.
                    ret = super.onTransact(code, data, reply, flag);
                } break;
            }
            return ret;
        }

        /**
         * Wraps a binder from another process; every method obtains two parcels, writes the token
         * and arguments, sends a synchronous transaction (flag 0) and recycles both parcels in
         * finally, including on early return or exception.
         */
        public static class Proxy implements INetManager {
            /**
             * Public and shared by all proxies; setDefaultImpl guards against a second assignment,
             * but direct writes to this field bypass that check.
             */
            public static INetManager sDefaultImpl;
            /**
             * The remote binder given at construction; asBinder hands back this one rather than
             * the proxy.
             */
            private IBinder mRemote;

            public Proxy(IBinder obj) {
                mRemote = obj;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /// for INetManager
            @Override
            public String getEthIpAddress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote onTransact reports the code as
                    // unhandled, which is the only case where the fallback below applies.
                    boolean status = mRemote.transact(TRANSACTION_getEthIpAddress, data, reply, 0);
                    // The fallback answers instead of the remote only when transact reported false
                    // and an implementation is registered; otherwise the reply is read as usual.
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getEthIpAddress();
                    }
                    // Rethrows an exception the serving side recorded in the reply, so the value
                    // is read only after a clean header.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getEthPrefixLength() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The -1 is replaced on every normal path; an exception from readException
                // propagates instead of returning it.
                int result = -1;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_getEthPrefixLength, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getEthPrefixLength();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getEthGateway() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_getEthGateway, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getEthGateway();
                    }
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<String> getEthDnsServers() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<String> result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_getEthDnsServers, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getEthDnsServers();
                    }
                    reply.readException();
                    // Builds a new list from the reply, or null if the serving side wrote a null
                    // list.
                    result = reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getEthIpAssignment() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = -1;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_getEthIpAssignment, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getEthIpAssignment();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getEthProxySettings() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = -1;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_getEthProxySettings, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getEthProxySettings();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getEthIfaceState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = -1;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_getEthIfaceState, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getEthIfaceState();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;

            }

            @Override
            public boolean setEthStaticIp(String address, int prefix, String gateway, List<String> dns, int proxyType, int ipAssignment) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Overwritten by the decoded reply or bypassed by an exception or the fallback
                // return, so the initial true is not what callers receive.
                boolean result = true;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(address);
                    data.writeInt(prefix);
                    data.writeString(gateway);
                    // The whole DNS list is written as one string-list entry between gateway and
                    // proxyType, matching createStringArrayList on the serving side.
                    data.writeStringList(dns);
                    data.writeInt(proxyType);
                    data.writeInt(ipAssignment);
                    boolean status = mRemote.transact(TRANSACTION_setEthStaticIp, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().setEthStaticIp(address, prefix, gateway, dns, proxyType, ipAssignment);
                    }
                    reply.readException();
                    // Decodes the int written by Stub, where 1 means true and any other nonzero
                    // value would also read as true.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setEthDHCP() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(TRANSACTION_setEthDHCP, data, reply, 0);
                    // No result is expected, so after the fallback runs the method returns at
                    // once; finally still recycles both parcels.
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().setEthDHCP();
                        return ;
                    }
                    // Still read on success so that an exception thrown by the serving
                    // implementation reaches the caller rather than being dropped.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setEthEnabled(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encodes the flag as 1 or 0 because the request parcel carries it as an int.
                    data.writeInt((enable ? 1 : 0));
                    boolean status = mRemote.transact(TRANSACTION_setEthEnabled, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().setEthEnabled(enable);
                        return ;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public boolean setWifiStaticIp(int networkId, String address, int prefix, String gateway, String dns1, String dns2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = true;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The network id goes first so the serving side's readInt order lines up; the
                    // two DNS entries follow as separate strings, either of which may be null.
                    data.writeInt(networkId);
                    data.writeString(address);
                    data.writeInt(prefix);
                    data.writeString(gateway);
                    data.writeString(dns1);
                    data.writeString(dns2);
                    boolean status = mRemote.transact(TRANSACTION_setWifiStaticIp, data, reply, 0);
                    // The fallback receives the original arguments, not anything decoded from the
                    // reply.
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().setWifiStaticIp(networkId, address, prefix, gateway, dns1, dns2);
                    }
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setWifiDHCP(int networkId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the id is sent; the reply carries the exception header and no value.
                    data.writeInt(networkId);
                    boolean status = mRemote.transact(TRANSACTION_setWifiDHCP, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().setWifiDHCP(networkId);
                        return ;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Every query returns null, 0 or false and every setter does nothing, so it can serve as the
     * fallback given to setDefaultImpl or as a base that overrides only some methods.
     */
    public class Default implements INetManager {
        @Override
        public IBinder asBinder() {
            // Returns null because no binder backs this object, so it cannot be passed to another
            // process.
            return null;
        }

        @Override
        public String getEthIpAddress() {
            return null;
        }

        @Override
        public int getEthPrefixLength() {
            // Zero here cannot be told apart from a real zero returned by a serving
            // implementation.
            return 0;
        }

        @Override
        public String getEthGateway() {
            return null;
        }

        @Override
        public List<String> getEthDnsServers() {
            return null;
        }

        @Override
        public int getEthIpAssignment() {
            return 0;
        }

        @Override
        public int getEthProxySettings() {
            return 0;
        }

        @Override
        public void setEthDHCP() {

        }

        @Override
        public void setEthEnabled(boolean enb) {

        }

        @Override
        public int getEthIfaceState() {
            return 0;
        }

        @Override
        public boolean setEthStaticIp(String address, int prefix, String gateway, List<String> dns, int proxyType, int ipAssignment) {
            // Reports failure without changing anything, the same value a caller sees when a
            // serving implementation rejects the request.
            return false;
        }


        @Override
        public boolean setWifiStaticIp(int networkId, String address, int prefix, String gateway, String dns1, String dns2) {
            return false;
        }

        /**
         * Does nothing; a caller served by this fallback gets neither a change nor an error.
         */
        @Override
        public void setWifiDHCP(int networkId) {

        }
    }
}
