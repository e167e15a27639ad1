package com.Dorrilor.Security;

public final class R {
    private R() {}
}
