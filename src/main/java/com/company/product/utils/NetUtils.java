package com.company.product.utils;

import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetUtils {

    private NetUtils() {
    }

    /**
     * The addresses of the network interfaces that are up, as text.
     *
     * @param includeIpv4     include IPv4 addresses
     * @param includeIpv6     include IPv6 addresses
     * @param includeLoopback include loopback addresses (127.0.0.1, ::1)
     */
    public static List<String> getCurrentEnvironmentNetworkIps(boolean includeIpv4, boolean includeIpv6,
                                                              boolean includeLoopback) {
        List<String> result = new ArrayList<>();
        try {
            // isUp can throw too. Any SocketException aborts the whole listing, not just one
            // interface.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // With both families false, the result is always empty.
                    boolean wantedFamily = (includeIpv4 && address instanceof Inet4Address)
                            || (includeIpv6 && address instanceof Inet6Address);
                    if (wantedFamily && (includeLoopback || !address.isLoopbackAddress())) {
                        // IPv6 text can carry a scope, as in "fe80::1%eth0". Order follows
                        // interface order, then address order.
                        result.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            throw new UncheckedIOException("cannot list the network interfaces", e);
        }
        return result;
    }

    /**
     * The local host name, or the COMPUTERNAME / HOSTNAME environment variable when the name
     * does not resolve; null when none of these is known.
     */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // COMPUTERNAME is tried first, then HOSTNAME. An empty value counts as unset.
            String name = System.getenv("COMPUTERNAME");
            if (StringUtils.isEmpty(name)) {
                name = System.getenv("HOSTNAME");
            }
            return StringUtils.isEmpty(name) ? null : name;
        }
    }
}
