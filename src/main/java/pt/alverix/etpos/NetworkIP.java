package pt.alverix.etpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state for the native side: the addresses of the machine's interfaces, the active
 * network's type, and a connectivity monitor that keeps the connected state up to date.
 */
public class NetworkIP {
    private static final String TAG = "ETLOGS";
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private BroadcastReceiver connectivityReceiver = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private volatile boolean connected = false;

    public NetworkIP(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Up to API 20 every change arrives as the CONNECTIVITY_ACTION broadcast.
     */
    public void registerConnectivityNetworkMonitorForAPI20AndDown() {
        connected = activeNetworkConnected();
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Log.d(TAG, "NetworkIP connected=" + connected);
            }
        };
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * From API 21 a network callback tells when a network with internet comes up or is lost.
     * Losing one network leaves the state connected while another is still active.
     */
    public void registerConnectivityNetworkMonitorForAPI21AndUp() {
        connected = activeNetworkConnected();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                connected = true;
                Log.d(TAG, "NetworkIP network available");
            }

            @Override
            public void onLost(Network network) {
                connected = activeNetworkConnected();
                Log.d(TAG, "NetworkIP network lost, connected=" + connected);
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    public void unregisterConnectivityNetworkMonitor() {
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback: a VPN one (tun, ppp)
     * when vpn is true, any other otherwise. "" when there is none.
     */
    public static String getIPAddress(boolean vpn) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.isUp() || intf.isLoopback()) {
                    continue;
                }
                String name = intf.getName();
                boolean isVpn = name.startsWith("tun") || name.startsWith("ppp");
                if (isVpn != vpn) {
                    continue;
                }
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "NetworkIP.getIPAddress: " + e);
        }
        return "";
    }

    /**
     * ConnectivityManager.TYPE_* of the active network, -1 with none.
     */
    public int getType() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return -1;
        }
        return info.getType();
    }

    public boolean isNetworkConnected() {
        return connected;
    }

    /**
     * The Wi-Fi signal in 5 levels, 0 (none or not on Wi-Fi) to 4.
     */
    public int getWifiSignalStrength() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
    }

    private boolean activeNetworkConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
