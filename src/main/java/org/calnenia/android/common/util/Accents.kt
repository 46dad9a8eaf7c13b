package org.calnenia.android.common.util

/**
 * Groups of accented characters together with their normalized form.
 */

internal enum class Accents(
    /**
     * The normalized form of the characters in this group.
     */
    val normalized: String,
    /**
     * Similar characters to be replaced with the normalized form.
     */
    val equivalents: String) {

    /**
     * Each equivalents string starts with its own normalized letter, so a plain letter maps to
     * itself.
     */
    A("a", "aáàäâǎãåąāăắằẳẵặȧạ"),
    B("b", "bḃḅ"),
    C("c", "cçčćĉċ"),
    D("d", "dďđḋḍ"),
    E("e", "eéèëêěęēĕė"),
    F("f", "fḟ"),
    G("g", "gğǧĝġ"),
    H("h", "hĥḫȟḣḥ"),
    I("i", "iíìîïıīĭǐįịĩ"),
    J("j", "jĵ"),
    K("k", "kǩķḳ"),
    L("l", "lłĺľļḷ"),
    M("m", "mṁṃ"),
    N("n", "nñńňņṅ̄"),
    O("o", "oóòöôõőøōŏǒơǫȯọợ"),
    P("p", "pṗ"),
    R("r", "rřŕŗṙṛ"),
    S("s", "sşșšśŝṡṣ"),
    T("t", "tťțṫṭ"),
    U("u", "uúùüûűůūǖŭǔǚưųụự"),
    V("v", "vṿ"),
    W("w", "wŵẁẇẉ"),
    X("x", "xẋ"),
    Y("y", "yÿýỳȳŷẏỵ"),
    Z("z", "zžżźẑẓ"),
    /**
     * These last groups map one character to two letters, so normalizing can lengthen the text.
     */
    AE("ae", "æ"),
    OE("oe", "œ"),
    SZ("ss", "ßǯ");

}
