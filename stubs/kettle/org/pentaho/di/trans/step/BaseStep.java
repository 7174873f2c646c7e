/* Stand-in for the Kettle 3.x host: a step runs as a thread, reading the rows its Trans holds and putting rows back into it.
 * The log goes to standard error. */
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogWriter;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

public class BaseStep extends Thread implements VariableSpace {
	protected boolean first = true;
	protected final LogWriter log = new LogWriter();
	private final StepMeta stepMeta;
	private final Trans trans;
	private volatile boolean stopped;
	private long errors;
	private long linesRead;

	public BaseStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		this.stepMeta = stepMeta;
		this.trans = trans;
	}

	/**
	 * This only checks that a transformation was given, whereas Kettle's init also sets up the
	 * step's row sets.
	 */
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return trans != null;
	}

	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		logBasic("Disposed");
	}

	public Object[] getRow() throws KettleException {
		Object[] row = trans.nextInputRow();
		if (row != null) {
			linesRead++;
		}
		return row;
	}

	public void putRow(RowMetaInterface rowMeta, Object[] row) throws KettleException {
		trans.addOutputRow(rowMeta, row);
	}

	public RowMetaInterface getInputRowMeta() {
		return trans.getInputRowMeta();
	}

	public String getStepname() {
		return stepMeta.getName();
	}

	public void setOutputDone() {
		trans.setOutputDone();
	}

	/**
	 * This only flags this step, whereas Kettle's stopAll stops the whole transformation.
	 */
	public void stopAll() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void markStop() {
		logBasic("Finished, " + errors + " error(s)");
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	public long getErrors() {
		return errors;
	}

	public long getLinesRead() {
		return linesRead;
	}

	public void logBasic(String message) {
		System.err.println(getStepname() + " - " + message);
	}

	public void logRowlevel(String message) {
		if (log.isRowLevel()) {
			logBasic(message);
		}
	}

	public void logError(String message) {
		logBasic("ERROR: " + message);
	}

	public void logError(String message, Throwable e) {
		logError(message + ": " + e);
	}
}
