/* Stand-in for the Kettle 3.x host: an error of the host. */
package org.pentaho.di.core.exception;

public class KettleStepException extends KettleException {
	public KettleStepException(String message) {
		super(message);
	}

	public KettleStepException(String message, Throwable cause) {
		super(message, cause);
	}
}
