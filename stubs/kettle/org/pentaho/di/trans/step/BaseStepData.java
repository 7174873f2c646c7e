/* Stand-in for the Kettle 3.x host: the base of a step's runtime data. */
package org.pentaho.di.trans.step;

public class BaseStepData {
}
