package com.caldenex.beacon;

public final class R {
	public final static class attr{
	}

	public final static class layout {
        public static int shake = 0x7f020000;
    }
	
}
