package com.zenrorel.vpn;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.zenrorel.R;

import common.AppPrefs;

import vpn.control.VpnController;

/**
 * The filtering VPN: "activate_vpn" establishes the interface for DNS, leaving out the apps that
 * can't be filtered, and "deactivate_vpn" closes it. Reading and answering the DNS packets is the
 * filtering engine, which is not in this part of the app.
 */
public class VpnDnsService extends VpnService {
    private static volatile boolean running;
    private ParcelFileDescriptor vpnInterface;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("activate_vpn".equals(action)) {
            establish();
        } else if ("deactivate_vpn".equals(action)) {
            close();
            stopSelf();
        }
        return START_STICKY;
    }

    private void establish() {
        close();
        Builder builder = new Builder().setSession(getString(R.string.app_name));
        try {
            InetAddress dnsServer = InetAddress.getByAddress(new byte[] {10, 123, 0, 1});
            builder.addAddress(InetAddress.getByAddress(new byte[] {10, 123, 0, 2}), 32)
                    .addDnsServer(dnsServer).addRoute(dnsServer, 32);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        for (Object packageName : VpnController.getUnfilterableApps(this)) {
            try {
                builder.addDisallowedApplication((String) packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed here, so nothing to leave out
            }
        }
        vpnInterface = builder.establish();
        running = vpnInterface != null;
    }

    private void close() {
        running = false;
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (java.io.IOException e) {
                AppPrefs.logError("Could not close the VPN interface", e);
            }
            vpnInterface = null;
        }
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }
}
