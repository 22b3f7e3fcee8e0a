/*
 * Comparison applied by a FilterField. EQUALS is the only one available.
 */
package cz.quadero.taxguru.desktop.filter;

public enum Operator {
    EQUALS
}
