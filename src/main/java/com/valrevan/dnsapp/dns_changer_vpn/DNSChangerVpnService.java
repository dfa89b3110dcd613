package com.valrevan.dnsapp.dns_changer_vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.valrevan.dnsapp.R;

import java.io.IOException;
import java.net.InetAddress;

import util.log.AppLog;

/**
 * sets up a vpn interface whose dns servers are the two that the user picked, and takes it down
 * on the stop broadcast. MainActivity fills the names and addresses before it starts the service.
 */
public class DNSChangerVpnService extends VpnService {

    /**
     * read only in onStartCommand, so they must hold the picked pair before the service is
     * started.
     */
    public static String dns1Name = "";
    public static String dns1Address = "";
    public static String dns2Name = "";
    public static String dns2Address = "";

    /** the address of the vpn interface itself; no traffic is routed through it */
    private static final String INTERFACE_ADDRESS = "10.0.0.2";

    private ParcelFileDescriptor vpnInterface;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopVpn();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // the action carries the package name; the receiver lives from onCreate to onDestroy.
        registerReceiver(stopReceiver, new IntentFilter(getPackageName() + ".STOP_DNS_CHANGER"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // an address that cannot be parsed throws UnknownHostException, an IOException, so the
            // service logs it and stops itself.
            vpnInterface = new Builder()
                    .setSession(getString(R.string.app_name))
                    .addAddress(InetAddress.getByName(INTERFACE_ADDRESS), 32)
                    .addDnsServer(InetAddress.getByName(dns1Address))
                    .addDnsServer(InetAddress.getByName(dns2Address))
                    .establish();
            sendBroadcast(new Intent(getPackageName() + ".STARTED_DNS_CHANGER"));
        } catch (IOException e) {
            AppLog.log("vpn not started: " + e);
            stopSelf();
        }
        // START_STICKY lets the system recreate the service after it is killed and call this again
        // with a null intent, which is not read here.
        return START_STICKY;
    }

    private void stopVpn() {
        // vpnInterface is set to null after closing, so a second stop closes nothing and only
        // stops and broadcasts again.
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                AppLog.log("vpn interface not closed: " + e);
            }
            vpnInterface = null;
        }
        stopSelf();
        // STOPPED is sent even when no interface was open.
        sendBroadcast(new Intent(getPackageName() + ".STOPPED_DNS_CHANGER"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }
}
