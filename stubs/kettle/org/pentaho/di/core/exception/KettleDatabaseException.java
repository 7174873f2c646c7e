/* Stand-in for the Kettle 3.x host: an error of the host. */
package org.pentaho.di.core.exception;

public class KettleDatabaseException extends KettleException {
	public KettleDatabaseException(String message) {
		super(message);
	}

	public KettleDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
