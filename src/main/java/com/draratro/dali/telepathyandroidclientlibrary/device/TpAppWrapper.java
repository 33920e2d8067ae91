/*
 * Exception subtype of TelepathyException that adds no members of its own.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

public class TpAppWrapper extends TelepathyException {
}
