/*
 * Empty marker interface shared by NodeId and the native-handle wrapper classes.
 */
package com.draratro.telepathy.common.core;

public interface NativeBacked {
}
