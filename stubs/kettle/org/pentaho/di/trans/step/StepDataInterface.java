/* Stand-in for the Kettle 3.x host: a step's runtime data (the type alone). */
package org.pentaho.di.trans.step;

public interface StepDataInterface {
}
