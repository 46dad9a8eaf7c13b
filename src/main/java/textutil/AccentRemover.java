package textutil;

import org.calnenia.android.common.util.Accents;

/**
 * Replaces accented characters by their plain form, using the groups of {@link Accents}. Callers
 * pass lower case text, as the groups hold lower case characters only.
 */
public final class AccentRemover {

    private AccentRemover() {
    }

    public static String removeAccents(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            String normalized = null;
            for (final Accents accents : Accents.values()) {
                if (accents.getEquivalents().indexOf(c) >= 0) {
                    normalized = accents.getNormalized();
                    break;
                }
            }
            if (normalized == null) {
                result.append(c);
            } else {
                result.append(normalized);
            }
        }
        return result.toString();
    }
}
