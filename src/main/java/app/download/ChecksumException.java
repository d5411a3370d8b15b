/*
 * Checked exception for checksum failures, built from a message, an expected/generated pair, or a
 * cause.
 */
package app.download;

public class ChecksumException extends Exception {
	public ChecksumException(String message) {
		super(message);
	}

	public ChecksumException(String expected, String generated) {
		super("Checksum error. Expected: " + expected + ", generated: " + generated);
	}

	public ChecksumException(Throwable e) {
		super(e);
	}
}
