/* Stand-in for the Kettle 3.x host: the log level; row level logging is on when the system property kettle.rowlevel is true. */
package org.pentaho.di.core.logging;

public class LogWriter {
	public boolean isRowLevel() {
		return Boolean.getBoolean("kettle.rowlevel");
	}
}
