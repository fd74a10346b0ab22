// Stand-in for ezTangoAPI's TangoProxies, which Maven Central does not serve. It hands every call on
// to JTango's own client API, which also converts the types.
package org.tango.client.ez.proxy;

import fr.esrf.Tango.DevFailed;
import fr.esrf.TangoApi.DeviceProxy;
import fr.soleil.tango.clientapi.TangoAttribute;
import fr.soleil.tango.clientapi.TangoCommand;

/**
 * Opens and pings a JTango DeviceProxy for the uri, then returns a TangoProxy whose attribute
 * calls build a new TangoAttribute from device name, attribute name and any '#' suffix, while
 * commands use the whole uri.
 */
public final class TangoProxies {
    private TangoProxies() {
    }

    /** Connects to the device named by uri, e.g. tango://localhost:10000/sys/tg_test/1#dbase=no. */
    public static TangoProxy newDeviceProxyWrapper(final String uri) throws TangoProxyException {
        final DeviceProxy device;
        try {
            device = new DeviceProxy(uri);
            device.ping();
        } catch (DevFailed e) {
            throw new TangoProxyException(e);
        }
        final int hash = uri.indexOf('#');
        final String deviceName = hash < 0 ? uri : uri.substring(0, hash);
        final String suffix = hash < 0 ? "" : uri.substring(hash);
        return new TangoProxy() {
            @Override
            public String getName() {
                return device.get_name();
            }

            private TangoAttribute attribute(String name) throws DevFailed {
                return new TangoAttribute(deviceName + "/" + name + suffix);
            }

            @Override
            public Object readAttribute(String name) throws TangoProxyException {
                try {
                    return attribute(name).read();
                } catch (DevFailed e) {
                    throw new TangoProxyException(e);
                }
            }

            @Override
            public void writeAttribute(String name, Object value) throws TangoProxyException {
                try {
                    attribute(name).write(value);
                } catch (DevFailed e) {
                    throw new TangoProxyException(e);
                }
            }

            @Override
            public Object executeCommand(String name, Object argin) throws TangoProxyException {
                try {
                    return new TangoCommand(uri, name).executeExtract(argin);
                } catch (DevFailed e) {
                    throw new TangoProxyException(e);
                }
            }
        };
    }
}
