/* Stand-in for the Kettle 3.x host: the layout of one field of a row. */
package org.pentaho.di.core.row;

public interface ValueMetaInterface {
	String getName();

	int getType();

	void setLength(int length);

	void setPrecision(int precision);

	void setConversionMask(String conversionMask);

	void setOrigin(String origin);
}
