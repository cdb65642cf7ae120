/*
 * Holds permission name strings as constants: one platform permission and one permission scoped to
 * this app's package.
 */
package com.hk.branevex;

/**
 * 权限
 */
public final class Manifest {



	public static final class permission {
		public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
		public static final String JPUSH_MESSAGE = "com.hk.branevex.permission.JPUSH_MESSAGE";
	}
}
