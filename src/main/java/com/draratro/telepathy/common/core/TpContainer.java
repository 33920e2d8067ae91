/*
 * Container type whose native handle messages and RPCs pass to native calls.
 */
package com.draratro.telepathy.common.core;

public interface TpContainer extends NativeBacked {
    long getHandle();
}
