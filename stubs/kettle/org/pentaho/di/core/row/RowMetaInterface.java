/* Stand-in for the Kettle 3.x host: the layout of a row. */
package org.pentaho.di.core.row;

public interface RowMetaInterface {
	int size();

	int indexOfValue(String valueName);

	ValueMetaInterface getValueMeta(int index);

	String getString(Object[] row, int index);

	void addValueMeta(ValueMetaInterface meta);

	void addRowMeta(RowMetaInterface rowMeta);

	String[] getFieldNames();

	RowMetaInterface clone();
}
