/* Stand-in for the Kettle 3.x host: an error of the host. */
package org.pentaho.di.core.exception;

public class KettleXMLException extends KettleException {
	public KettleXMLException(String message) {
		super(message);
	}

	public KettleXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
