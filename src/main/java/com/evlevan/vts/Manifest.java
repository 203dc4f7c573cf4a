/*
 * Holds the app's custom permission names as string constants for use in code.
 */
package com.evlevan.vts;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.evlevan.vts.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.evlevan.vts.permission.MAPS_RECEIVE";
	}
}
