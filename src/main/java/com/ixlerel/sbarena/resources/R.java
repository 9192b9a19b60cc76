package com.ixlerel.sbarena.resources;

public final class R {
	/** Contains strings that can be displayed to the user. */
    public static final class string {
        public static final int app_name=0x7f08003d;
    }
}
