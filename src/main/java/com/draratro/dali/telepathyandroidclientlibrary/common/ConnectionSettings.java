/*
 * Turns two integer codes reported for a peer connection into typed transport and direction
 * values. The constructor maps the transport code first and keeps a parsed direction only when the
 * transport is DIRECT_TCP; every other transport gets Direction.UNDEF whatever direction code is
 * passed. Unrecognised codes map to UNDEF rather than failing.
 */
package com.draratro.dali.telepathyandroidclientlibrary.common;

/**
 * Connection settings for Telepathy.
 */
public class ConnectionSettings {
    /**
     * Connection direction.
     */
    public enum Direction {
        /**
         * undefined.
         */
        UNDEF,
        /**
         * TCP forward connection.
         */
        FORWARD,
        /**
         * TCP reverse connection.
         */
        REVERSE,
    };

    /**
     * Connection transports
     */
    public enum Transport {
        /**
         * Undefined.
         */
        UNDEF,
        /**
         * TCP connection
         */
        DIRECT_TCP,
        /**
         * UDP connection
         */
        STUN_UDP,
        /**
         * TCP via relay
         */
        RELAY_TCP,
    };

    private final Transport transport;
    private final Direction direction;

    /**
     * Example: (0x01, 0x02) gives DIRECT_TCP with REVERSE, while (0x04, 0x02) gives RELAY_TCP with
     * UNDEF because the direction code is ignored for non-direct transports.
     */
    public ConnectionSettings(int transport, int direction){
        this.transport = parseTransport(transport);
        if(this.transport == Transport.DIRECT_TCP) {
            this.direction = parseDirection(direction);
        }else{
            this.direction = Direction.UNDEF;
        }
    }

    /**
     * Only the exact values 0x01, 0x02 and 0x04 are recognised, so a combined value such as 0x03
     * falls to UNDEF.
     */
    private static Transport parseTransport(int transport){
        Transport result;
        switch (transport){
            case 0x01:
                result = Transport.DIRECT_TCP;
                break;
            case 0x02:
                result =  Transport.STUN_UDP;
                break;
            case 0x04:
                result =  Transport.RELAY_TCP;
                break;
            default:
                result = Transport.UNDEF;
        }
        return result;
    }

    private static Direction parseDirection(int direction){
        Direction result;
        switch (direction){
            case 0x01:
                result = Direction.FORWARD;
                break;
            case 0x02:
                result =  Direction.REVERSE;
                break;
            default:
                result = Direction.UNDEF;
        }
        return result;
    }

    /**
     * Get transport object.
     *
     * @return one of transport object.
     */
    public Transport getTransport() {
        return transport;
    }
}
