/*
 * Reads the mapped attributes from one Tango device through a proxy and groups the values by
 * target path, skipping any attribute that fails to read.
 */
package hzg.wpn.nexus.tango;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tango.client.ez.proxy.TangoProxies;
import org.tango.client.ez.proxy.TangoProxy;
import org.tango.client.ez.proxy.TangoProxyException;

public class TangoDataSource implements DataSource {

    private static final Logger LOG= LoggerFactory.getLogger(TangoDataSource.class);

    private TangoProxy proxy;

    private TangoDataSource(TangoProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Creates the proxy for the given device address; a proxy failure surfaces as an IOException,
     * which data_src passes on to its caller.
     */
    public static TangoDataSource newInstance(String uri) throws IOException {
        try {
            return new TangoDataSource(TangoProxies.newDeviceProxyWrapper(uri));
        } catch (TangoProxyException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Multimap<String, Object> fetch(final Map<String, String> mapping) throws IOException {
        // Sized for one value per mapped attribute; HashMultimap keeps each distinct path-value
        // pair once.
        final Multimap<String, Object> multimap = HashMultimap.create(mapping.size(), 1);
        for (final String key : mapping.keySet()) {
            Object value = null;
            try {
                value = proxy.readAttribute(key);
            } catch (TangoProxyException e) {
                LOG.warn(String.format("%s#readAttribute has failed", proxy.getName()),e);
                continue;
            }
            multimap.put(mapping.get(key), value);
        }
        return multimap;
    }
}
