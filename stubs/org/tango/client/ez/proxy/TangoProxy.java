// Stand-in for ezTangoAPI's TangoProxy, which Maven Central does not serve: the members this project
// calls on a proxy to one Tango device.
package org.tango.client.ez.proxy;

public interface TangoProxy {
    String getName();

    /** Returns the attribute's value as its Java type, an array for a spectrum. */
    Object readAttribute(String name) throws TangoProxyException;

    void writeAttribute(String name, Object value) throws TangoProxyException;

    /** Runs the command with argin, converted to the command's input type, and returns its result. */
    Object executeCommand(String name, Object argin) throws TangoProxyException;
}
