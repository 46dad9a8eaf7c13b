package org.calnenia.android.admob;

public final class R {
}
