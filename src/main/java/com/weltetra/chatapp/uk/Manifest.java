package com.weltetra.chatapp.uk;

public final class Manifest {
	public static final class permission {
		/**
		 * These names use the com.weltetra.chatapp prefix, not the .uk package this class lives in.
		 */
		public static final String C2D_MESSAGE = "com.weltetra.chatapp.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.weltetra.chatapp.MAPS_RECEIVE";
	}
}
