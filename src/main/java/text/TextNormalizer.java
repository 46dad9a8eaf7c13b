package text;

/**
 * Tidies a typed-in name before it is stored: trims it and turns each run of white space into one space.
 */
public final class TextNormalizer {

    public static final TextNormalizer instance = new TextNormalizer();

    private TextNormalizer() {
    }

    /** The tidied text, or null for null. */
    public String normalize(final String text) {
        if (text == null) {
            return null;
        }
        return text.trim().replaceAll("\\s+", " ");
    }
}
