/* Stand-in for the Kettle 3.x host: a database connection (the type alone). */
package org.pentaho.di.core.database;

public class DatabaseMeta {
}
