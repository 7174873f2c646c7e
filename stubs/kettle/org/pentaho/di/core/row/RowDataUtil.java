/* Stand-in for the Kettle 3.x host: row array helpers. */
package org.pentaho.di.core.row;

import java.util.Arrays;

public class RowDataUtil {
	public static Object[] resizeArray(Object[] row, int length) {
		return Arrays.copyOf(row, Math.max(row.length, length), Object[].class);
	}
}
