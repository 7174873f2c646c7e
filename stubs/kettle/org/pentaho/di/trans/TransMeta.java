/* Stand-in for the Kettle 3.x host: a transformation's layout, holding the fields of the step before this one. */
package org.pentaho.di.trans;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;

public class TransMeta {
	private final RowMetaInterface prevStepFields;

	public TransMeta(RowMetaInterface prevStepFields) {
		this.prevStepFields = prevStepFields;
	}

	public RowMetaInterface getPrevStepFields(String stepname) throws KettleStepException {
		return prevStepFields;
	}
}
