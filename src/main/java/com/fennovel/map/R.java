package com.fennovel.map;

public final class R {
	public static final class string {
		public static final int app_name = 0x7f070035;
	}

	public static final class drawable {
		public static final int mobile = 0x7f0200cd;
	}

}
