package org.calnenia.ccnf.common.io.qrcode;

/**
 * Thrown by default QR code generators when the provided binary data does not fit into a QR symbol.
 */
@SuppressWarnings("serial")
public class DataTooLongException extends IllegalArgumentException {

	/**
	 * Creates a new {@code DataTooLongException} initialized to it's default state (no message details).
	 */
	public DataTooLongException() {
		// Being an IllegalArgumentException, this is unchecked and is also caught by handlers for
		// that type.
		super();
	}

	/**
	 * Creates a new {@code DataTooLongException} with the specified message details.
	 * 
	 * @param s the message details
	 */
	public DataTooLongException(final String s) {
		super(s);
	}

}
