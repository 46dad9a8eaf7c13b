package org.calnenia.ccnf.common.io.qrcode;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

/**
 * Computes Reed-Solomon error correction codewords over GF(2^8) with the reducing polynomial
 * 0x11D. Instances are built per degree and shared through the cache.
 */
final class ReedSolomonGenerator {

	// ---------------------------------------------------------------------------
	// Public static Members
	// ---------------------------------------------------------------------------

	public static final SoftValueCache cache = new SoftValueCache((Function<Integer, ReedSolomonGenerator>) degree -> new ReedSolomonGenerator(degree));
	
	// ---------------------------------------------------------------------------
	// Private Members
	// ---------------------------------------------------------------------------
	
	private final byte[][] multiplyTable;
	
	// ---------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------
	
	/**
	 * Creates a new Reed-Solomon generator for the given degree.
	 * @param degree The degree for the Reed-Solomon generator, must be between <tt>1</tt> and <tt>255</tt>.
	 */
	private ReedSolomonGenerator(final int degree) {

		// Sanity check

		if (degree < 1 || degree > 255) {
			throw new IllegalArgumentException("Degree out of range");
		}

		// Start with the monomial x^0

		final byte[] coefficients = new byte[degree];
		// Coefficients are stored highest power first, without the leading 1x^degree, so the last
		// slot is the constant term. Here the product starts as the polynomial 1.
		coefficients[degree - 1] = 1;

		// Compute the product polynomial (x - r^0) * (x - r^1) * (x - r^2) * ... * (x - r^{degree-1}),
		// drop the highest monomial term which is always 1x^degree.
		// Note that r = 0x02, which is a generator element of this field GF(2^8/0x11D).
	
		int root = 1;
		for (int i = 0; i < degree; i++) {
			
			// Multiply the current product by (x - r^i)
	
			for (int j = 0; j < degree; j++) {
				coefficients[j] = (byte) gfMultiply(coefficients[j] & 0xFF, root);
				if (j + 1 < degree) {
					// Ascending j reads coefficients[j + 1] before it is updated, so the old value
					// is used. Subtraction equals XOR in this field.
					coefficients[j] ^= coefficients[j + 1];
				}
			}
			// Advances root to the next power of 0x02 for the next factor.
			root = gfMultiply(root, 0x02);
		}

		// Build a lookup table of the remainder when the given 8-bit value is multiplied by the current generator polynomial
	
		multiplyTable = (byte[][]) Array.newInstance(byte.class, 256, degree);
		for (int y = 0; y < multiplyTable.length; y++) {
			for (int k = 0; k < degree; k++) {
				multiplyTable[y][k] = (byte) gfMultiply(y, coefficients[k] & 0xFF);
			}
		}
	}

	// ---------------------------------------------------------------------------
	// Private Methods
	// ---------------------------------------------------------------------------
	
	/**
	 * Returns the product of the given field elements modulo GF(2^8/0x11D). The arguments and
	 * result are unsigned 8-bit integers.
	 */
	private static int gfMultiply(final int x, final int y) {
		int z = 0;
		for (int i = 7; i >= 0; i--) {
			// Shifts left and reduces by 0x11D when bit 8 is set. This keeps z within 0..255 only
			// if x and y are within 0..255.
			z = (z << 1) ^ ((z >>> 7) * 0x11D);
			z ^= ((y >>> i) & 1) * x;
		}
		return z;
	}

	// ---------------------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------------------

	/**
	 * Computes the Reed-Solomon error correction codewords for the given input data sequence with the
	 * degree given when creating this {@code ReedSolomonGenerator} instance.
	 * @param data The input data sequence to encode.
	 * @param dataOffset The offset into {@code data}.
	 * @param dataLength The number of bytes from {@code data} to encode starting at {@code dataOffset}.
	 * @param error The computed error correction words, where the array size must be equal to the degree
	 * passed in the constructor of this {@code ReedSolomonGenerator} instance.
	 */
	public void encode(final byte[] data, final int dataOffset, final int dataLength, final byte[] error) {

		Objects.requireNonNull(data);
		Objects.requireNonNull(error);
		// The degree is recovered from the table row width, since every row holds degree bytes.
		final int degree = multiplyTable[0].length;
		
		// Compute the remainder by performing polynomial division

		Arrays.fill(error, (byte) 0);
		for (int i = dataOffset; i < dataOffset + dataLength; i++) {
			// The feedback byte is the data byte XOR the leading remainder coefficient. Its table
			// row is that byte times the generator.
			final byte[] mt = multiplyTable[(data[i] ^ error[0]) & 0xFF];
			for (int j = 0; j < degree - 1; j++) {
				// Shifts the remainder one place toward index 0 and adds the product. error needs
				// at least degree bytes, and any bytes past degree stay 0. A dataLength of 0
				// leaves all zeros.
				error[j] = (byte) (error[j + 1] ^ mt[j]);
			}
			error[degree - 1] = mt[degree - 1];
		}
	}
}
