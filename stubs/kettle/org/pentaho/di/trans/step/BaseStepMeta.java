/* Stand-in for the Kettle 3.x host: the base of a step's settings: copying and the changed flag. */
package org.pentaho.di.trans.step;

public class BaseStepMeta implements Cloneable {
	private boolean changed;

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setChanged() {
		setChanged(true);
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean hasChanged() {
		return changed;
	}
}
