/*
 * Groups CSS class names as string constants: one set maps queue kinds to colour classes, and the
 * other names navigation menu items and their first, last and selected states.
 */
package com.raltarel.qp.common.client;

public final class StyleConstants {
	
	public final class Queue {
		public static final String NORMAL = "q-color-red";
		public static final String APPOINTMENT = "q-color-purple";
		public static final String USER_POOL = "q-color-green";
		public static final String SERVICE_POOL = "q-color-yellow";
	};
	
	public final class  NavigationMenu {
		public static final String ITEM = "menu-item";
		public static final String IS_FIRST = "first-item";
		public static final String IS_LAST = "last-item";
		public static final String IS_SELECTED = "selected";		
	};
}
