/*
 * Reads each mapped attribute from one Tango device and files the value under that attribute's
 * target path.
 */
package hzg.wpn.nexus.tango;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Map;

import org.tango.client.ez.proxy.TangoProxy;
import org.tango.client.ez.proxy.TangoProxyException;

public class PreXperimentDataCollectorAdapter implements DataSource {

    private TangoProxy predator;
    public PreXperimentDataCollectorAdapter(TangoProxy predator) {
        this.predator = predator;
    }

    @Override
    public Multimap<String, Object> fetch(final Map<String, String> mapping) throws IOException {
        // HashMultimap keeps a repeated path-value pair only once, so two attributes mapped to the
        // same path with equal values leave one entry, and the order of the result is not kept.
        final Multimap<String, Object> multimap = HashMultimap.create(mapping.size(),1);
        for (final String key : mapping.keySet()) {
            try {
                final Object val = predator.readAttribute(key);
                multimap.put(mapping.get(key), val);
            } catch (TangoProxyException e) {
                throw new IOException(e);
            }
        }
        return multimap;
    }
}
