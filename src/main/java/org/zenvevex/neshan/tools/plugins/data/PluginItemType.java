/*
 * Lists the three kinds a plugin item can be.
 */
package org.zenvevex.neshan.tools.plugins.data;

public enum PluginItemType {
    dataBaseAdder,
    dataBaseMerger,
    codeCompiler
}
