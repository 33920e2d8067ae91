/*
 * Reads a properties file once, in the constructor, and keeps validated playback settings: connect
 * and stalled timeouts, retry count and interval, and an ordered list of vendor profile names.
 * Each number falls back to its default when its key is missing, unparsable or out of range. An
 * IOException from opening or reading the file propagates to the caller.
 */
package jp.co.prirolix.dlna.dmp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.co.prirolix.util.Logger;

class PlayerConfig {
    private final List<String> vendorProfileNames;
    private final int retryCount;
    private final int retryInterval;
    private final int stalledTimeout;
    private final int connectTimeout;

    PlayerConfig(final String pathToConfig) throws IOException {
        final Properties config = new Properties();
        final InputStream stream = new FileInputStream(pathToConfig);
        config.load(stream);
        // The connect and stalled timeouts both default to 30 and accept only values from 30 to
        // 180 inclusive.
        this.connectTimeout = readTimeout(config, "player.timeout.connect", 30);
        this.stalledTimeout = readTimeout(config, "player.timeout.stalled", 30);
        this.vendorProfileNames = readNumberedList(config, "protocolmatching.vendor_profileName_");
        this.retryCount = parseRetryCount(config);
        this.retryInterval = parseRetryInterval(config);
    }

    /**
     * Example: "60" gives 60, while "200", "10" and "abc" all give defaultValue; no log is written
     * on fallback.
     */
    private static int readTimeout(
            final Properties config,
            final String key,
            final int defaultValue) {
        int value = defaultValue;

        final String temp = config.getProperty(key);
        if (temp != null) {
            try {
                value = Integer.parseInt(temp);

                if (value < 30 || 180 < value) {
                    value = defaultValue;
                }
            } catch (NumberFormatException e) {
                // スルー
            }
        }

        return value;
    }

    /**
     * Collects keyPrefix0, keyPrefix1 and so on in order, stopping at the first missing index.
     * Example: keys _0, _1 and _3 yield two entries, and without _0 the list is empty.
     */
    private static List<String> readNumberedList(
            final Properties config,
            final String keyPrefix) {
        final List<String> result = new ArrayList<String>();
        for (int i = 0; ; i++) {
            final String temp = config.getProperty(keyPrefix + String.valueOf(i));
            if (temp == null) {
                break;
            }
            result.add(temp);
        }
        return result;
    }

    /**
     * Accepts 0 to 10 inclusive and otherwise returns 5; "12" and "x" both give 5 and log the
     * fallback.
     */
    private static int parseRetryCount(final Properties config) {
        String tmpValue = config.getProperty("player.retry.count");
        if (tmpValue != null) {
            try {
                int retryCount = Integer.parseInt(tmpValue);
                if (retryCount >= 0 && retryCount <= 10) {
                    return retryCount;
                }
            } catch (NumberFormatException e) {
                // 不正パラメーターの場合は初期値セット
            }
        }

        Logger.debug("PlayerConfig", "[player.retry.count] is invalid. use default value.");
        return 5;
    }

    /**
     * Accepts 0 to 10000 inclusive and otherwise returns 2000, logging the fallback the same way
     * as the retry count.
     */
    private static int parseRetryInterval(final Properties config) {
        String tmpValue = config.getProperty("player.retry.interval");
        if (tmpValue != null) {
            try {
                int retryInterval = Integer.parseInt(tmpValue);
                if (retryInterval >= 0 && retryInterval <= 10000) {
                    return retryInterval;
                }
            } catch (NumberFormatException e) {
                // 不正パラメーターの場合は初期値セット
            }
        }

        Logger.debug("PlayerConfig", "[player.retry.interval] is invalid. use default value.");
        return 2000;
    }

    int getConnectTimeout() {
        return this.connectTimeout;
    }

    int getStalledTimeout() {
        return this.stalledTimeout;
    }

    /**
     * Returns the stored list itself, so changes made by one caller are seen by every other
     * caller.
     */
    List<String> getVendorProfileNames() {
        return this.vendorProfileNames;
    }

    int getRetryCount() {
        return this.retryCount;
    }

    int getRetryInterval() {
        return this.retryInterval;
    }
}
