/* Stand-in for the Kettle 3.x host: the stack trace helper. */
package org.pentaho.di.core;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Const {
	public static final String CR = System.getProperty("line.separator");

	public static String getStackTracker(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
