/*
 * Holds one fixed Date built from a millisecond epoch value.
 */
package app.ui;

import java.util.Date;

final public class AppConstants {
    public final static Date REFERENCE_DATE = new Date(1589226883556L);
}
