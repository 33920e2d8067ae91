package com.draratro.dali.telepathyandroidclientlibrary.device;

/**
 * RPC exception.
 * 
 */
public class RpcException extends TelepathyException {
}
