package org.pentaho.di.trans.step;

/** Stand-in for the Kettle 3.x host:  the base of a step's runtime data. */
public class BaseStepData {
}
