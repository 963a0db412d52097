/*
 * An empty class with no fields or methods.
 */
package mcrf.chg.textmining.utils;

public class Constants {
}
