// Stand-in for the app's helper that unmasks its hidden strings (codec.CharMapper, absent from the
// tree), for the build and Robolectric. This project decodes none of the app's hidden strings, so
// mapChar hands back the masked character unchanged: the public key built from it is not a key,
// and every store purchase checked against it fails verification (unpaid).
package codec;

/**
 * Maps a masked character back to its text.
 */
public final class CharMapper {

    private CharMapper() {
    }

    /**
     * @return {@code masked}, unchanged (see the note at the top of this file)
     */
    public static char mapChar(final char masked, final char mask) {
        return masked;
    }
}
