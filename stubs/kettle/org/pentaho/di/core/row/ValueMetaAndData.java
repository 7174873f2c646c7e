/* Stand-in for the Kettle 3.x host: a field's layout with a value. */
package org.pentaho.di.core.row;

public class ValueMetaAndData {
	private final ValueMetaInterface valueMeta;
	private final Object valueData;

	public ValueMetaAndData(ValueMetaInterface valueMeta, Object valueData) {
		this.valueMeta = valueMeta;
		this.valueData = valueData;
	}

	public ValueMetaInterface getValueMeta() {
		return valueMeta;
	}
}
