/* Stand-in for the Kettle 3.x host: the layout of a row; fields are found by name, ignoring case. */
package org.pentaho.di.core.row;

import java.util.ArrayList;
import java.util.List;

public class RowMeta implements RowMetaInterface {
	private final List<ValueMetaInterface> valueMetas = new ArrayList<ValueMetaInterface>();

	public int size() {
		return valueMetas.size();
	}

	public int indexOfValue(String valueName) {
		for (int i = 0; i < valueMetas.size(); i++) {
			if (valueMetas.get(i).getName().equalsIgnoreCase(valueName)) {
				return i;
			}
		}
		return -1;
	}

	public ValueMetaInterface getValueMeta(int index) {
		return valueMetas.get(index);
	}

	/**
	 * This gives the raw value's toString, unlike Kettle, which formats the value through its
	 * field's layout.
	 */
	public String getString(Object[] row, int index) {
		return row[index] == null ? null : row[index].toString();
	}

	public void addValueMeta(ValueMetaInterface meta) {
		valueMetas.add(meta);
	}

	public void addRowMeta(RowMetaInterface rowMeta) {
		for (int i = 0; i < rowMeta.size(); i++) {
			addValueMeta(rowMeta.getValueMeta(i));
		}
	}

	public String[] getFieldNames() {
		String[] names = new String[valueMetas.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = valueMetas.get(i).getName();
		}
		return names;
	}

	/**
	 * The copy shares the same field objects, whereas Kettle's clone clones each field.
	 */
	public RowMeta clone() {
		RowMeta copy = new RowMeta();
		copy.addRowMeta(this);
		return copy;
	}
}
