/* Stand-in for the Kettle 3.x host: a running step, as the host starts it. */
package org.pentaho.di.trans.step;

public interface StepInterface {
	boolean init(StepMetaInterface smi, StepDataInterface sdi);

	void start();

	void join() throws InterruptedException;

	long getErrors();
}
