package org.pentaho.di.trans.step;

/** Stand-in for the Kettle 3.x host:  a step's runtime data (the type alone). */
public interface StepDataInterface {
}
