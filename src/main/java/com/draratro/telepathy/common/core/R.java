package com.draratro.telepathy.common.core;

public final class R {
}
