/*
 * Contract for a named tool command that supplies its help texts.
 */
package com.datastax.bdp.tools;

public interface Command {
    String getName();
    String getHelp();
    String getOptionsHelp();
}
