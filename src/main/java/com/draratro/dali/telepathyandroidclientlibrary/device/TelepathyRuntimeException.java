/*
 * Unchecked exception with no members beyond the implicit no-argument constructor.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

public class TelepathyRuntimeException
  extends RuntimeException
{}
