package net.cybefen.geocoder;

/**
 * Raised when a geocode service cannot be reached, refuses a request or answers with a fault.
 */
public class EGeocoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public EGeocoderException(String message) {
		super(message);
	}

	public EGeocoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
