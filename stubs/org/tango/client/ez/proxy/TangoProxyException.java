// Stand-in for ezTangoAPI's TangoProxyException, which Maven Central does not serve: the failure of
// a call through TangoProxy.
package org.tango.client.ez.proxy;

public class TangoProxyException extends Exception {
    public TangoProxyException(Throwable cause) {
        super(cause);
    }
}
