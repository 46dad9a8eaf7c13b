package org.greenrobot.eventbus.q;

import org.greenrobot.eventbus.n;

public interface a {

	a b();

	Class<?> c();

	n[] a();
}
