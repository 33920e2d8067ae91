package com.ralverio.nasneaccess;

public final class R {
}
