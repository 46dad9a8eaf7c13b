/*
 * Holds the character set used for file-based CSV exports, UTF-8.
 */
package csv;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public interface CsvConstants {

    Charset CHARSET = StandardCharsets.UTF_8;

}
