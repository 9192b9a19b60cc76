package com.ixlerel.unity;

public final class R {
	/** Contains strings that can be displayed to the user. */
    public static final class string {
        public static final int clientId=0x7f08003e;
        public static final int google_app_id=0x7f08003f;
    }
}
