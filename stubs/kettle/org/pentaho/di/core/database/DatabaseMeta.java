package org.pentaho.di.core.database;

/** Stand-in for the Kettle 3.x host:  a database connection (the type alone). */
public class DatabaseMeta {
}
