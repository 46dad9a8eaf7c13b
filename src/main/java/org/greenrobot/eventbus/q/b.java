/*
 * Declares one method that maps a Class to an a.
 */
package org.greenrobot.eventbus.q;

public interface b {

	a a(Class<?> cls);
}
