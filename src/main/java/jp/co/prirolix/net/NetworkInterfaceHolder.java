/*
 * Pairs a non-null NetworkInterface with the level WifiNicSelector gave it, where a lower level
 * means a preferred name.
 */
package jp.co.prirolix.net;

import java.net.NetworkInterface;

public class NetworkInterfaceHolder {

    final NetworkInterface networkInterface;
    final int level;

    public NetworkInterfaceHolder(NetworkInterface ni, int level) {

        if (ni == null) {
            throw new IllegalArgumentException("ni == null");
        }

        this.networkInterface = ni;
        this.level = level;

    }

    public NetworkInterface getNetworkInterface() {
        return this.networkInterface;
    }

}
