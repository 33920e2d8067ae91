package com.draratro.telepathy.system.android;

/** An empty resource class.
 */
public final class R {
}
