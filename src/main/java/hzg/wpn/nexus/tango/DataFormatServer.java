/*
 * Writes a path-to-values multimap to a data format device through a Tango proxy, sending one
 * value at a time.
 */
package hzg.wpn.nexus.tango;

import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;

import org.tango.client.ez.proxy.TangoProxy;
import org.tango.client.ez.proxy.TangoProxyException;

public class DataFormatServer implements DataSink {

    private TangoProxy dataFormatServer;

    public DataFormatServer(TangoProxy dataFormatServer) {
        this.dataFormatServer = dataFormatServer;
    }

    @Override
    public void write(final Multimap<String, Object> data) throws IOException {
        for (final String nxpath : data.keySet()) {
            final Collection<Object> values = data.get(nxpath);
            for (final Object value : values) {
                final Class<?> aClass = value.getClass();
                try {
                    dataFormatServer.writeAttribute("NXpath", nxpath);
                    if (aClass == Integer.class || aClass == Short.class || aClass == Byte.class) {
                        dataFormatServer.executeCommand("writeInteger", value);
                    } else if (aClass == Long.class) {
                        dataFormatServer.executeCommand("writeLong", value);
                    } else if (aClass == Float.class) {
                        dataFormatServer.executeCommand("writeFloat", value);
                    } else if (aClass == Double.class) {
                        dataFormatServer.executeCommand("writeDouble", value);
                    } else {
                        dataFormatServer.executeCommand("writeString", String.valueOf(value));
                    }
                } catch (TangoProxyException e) {
                    throw new IOException(e);
                }
            }
        }
    }
}
