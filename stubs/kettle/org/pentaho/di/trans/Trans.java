/* Stand-in for the Kettle 3.x host: a transformation that holds the rows flowing into a step and the rows it puts out. */
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.pentaho.di.core.row.RowMetaInterface;

public class Trans {
	private final RowMetaInterface inputRowMeta;
	private final Iterator<Object[]> inputRows;
	private final List<Object[]> outputRows = new ArrayList<Object[]>();
	private RowMetaInterface outputRowMeta;
	private boolean outputDone;

	public Trans(RowMetaInterface inputRowMeta, List<Object[]> inputRows) {
		this.inputRowMeta = inputRowMeta;
		this.inputRows = inputRows.iterator();
	}

	public RowMetaInterface getInputRowMeta() {
		return inputRowMeta;
	}

	/** The next input row, or null when the input has run out. */
	public synchronized Object[] nextInputRow() {
		return inputRows.hasNext() ? inputRows.next() : null;
	}

	public synchronized void addOutputRow(RowMetaInterface rowMeta, Object[] row) {
		outputRowMeta = rowMeta;
		outputRows.add(row);
	}

	public synchronized List<Object[]> getOutputRows() {
		return outputRows;
	}

	public synchronized RowMetaInterface getOutputRowMeta() {
		return outputRowMeta;
	}

	public synchronized void setOutputDone() {
		outputDone = true;
	}

	public synchronized boolean isOutputDone() {
		return outputDone;
	}
}
