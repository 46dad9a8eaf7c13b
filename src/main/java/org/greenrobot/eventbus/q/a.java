/*
 * Declares a() returning SubscriberMethod entries, b() returning another a, and c() returning a
 * Class.
 */
package org.greenrobot.eventbus.q;

import org.greenrobot.eventbus.SubscriberMethod;

public interface a {

	a b();

	Class<?> c();

	SubscriberMethod[] a();
}
