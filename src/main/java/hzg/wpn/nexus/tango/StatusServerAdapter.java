/*
 * Serves as both source and sink for a status server device that keeps timed records of
 * attributes. At construction it reads the server's "meta" list to learn the value type of each
 * attribute. fetch reads either the latest updates or, once a timestamp is set, a snapshot for
 * that time. It parses each record into a typed value and a long time and stores them under
 * "<path>/value" and "<path>/time". write ignores its argument and sends those two stores to the
 * data format server, values first.
 */
package hzg.wpn.nexus.tango;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tango.client.ez.proxy.TangoProxy;
import org.tango.client.ez.proxy.TangoProxyException;
import org.tango.server.annotation.Attribute;

public class StatusServerAdapter implements DataSource, DataSink {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatusServerAdapter.class);

    /**
     * Zero means no time has been chosen, so fetch reads "updates"; any other value is passed to
     * getSnapshot.
     */
    private long timestamp;
    /**
     * Maps an attribute name to its value type; it is filled once from "meta" and used to convert
     * record text.
     */
    private Map<String, Class<?>> types = new HashMap<>();
    /**
     * LinkedListMultimap keeps insertion order and repeated entries, so the i-th value under
     * "<path>/value" pairs with the i-th time under "<path>/time".
     */
    private Multimap<String, Object> data = LinkedListMultimap.create();
    private Multimap<String, Object> time = LinkedListMultimap.create();

    private TangoProxy statusServer;
    private DataFormatServer dataFormatServer;

    public StatusServerAdapter(TangoProxy statusServer, DataFormatServer dataFormatServer) {
        this.statusServer = statusServer;
        this.dataFormatServer = dataFormatServer;
        String[] metas;
        try {
            // Each entry has the form "attr->type"; e.g. "current->java.lang.Double" maps current
            // to Double. A primitive name such as "double" is not found by Class.forName and is
            // matched by the switch, and any other unknown name falls back to String with a
            // warning.
            metas = (String[]) statusServer.readAttribute("meta");
            for (final String meta : metas) {
                final String[] attrNtype = meta.split("->");
                Class<?> clazz = null;
                try {
                    clazz = Class.forName(attrNtype[1]);
                } catch (ClassNotFoundException e) {
                    switch (attrNtype[1]) {
                        case "boolean":
                            clazz = boolean.class;
                            break;
                        case "byte":
                            clazz = byte.class;
                            break;
                        case "char":
                            clazz = char.class;
                            break;
                        case "short":
                            clazz = short.class;
                            break;
                        case "int":
                            clazz = int.class;
                            break;
                        case "long":
                            clazz = long.class;
                            break;
                        case "float":
                            clazz = float.class;
                            break;
                        case "double":
                            clazz = double.class;
                            break;
                        default:
                            LOGGER.warn("Class not found! Using String instead", e);
                            clazz = String.class;
                            break;
                    }
                }
                types.put(attrNtype[0], clazz);
            }
        } catch (TangoProxyException e) {
            // A failed read of "meta" makes construction fail with an unchecked exception, which
            // then propagates out of initDevice.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Multimap<String, Object> fetch(final Map<String, String> mapping) throws IOException {
        String[] snapshot = new String[0];
        try {
            if (timestamp != 0) {
                snapshot = (String[]) statusServer.executeCommand("getSnapshot", timestamp);
            } else {
                snapshot = (String[]) statusServer.readAttribute("updates");
            }
        } catch (TangoProxyException e) {
            throw new IOException(e);
        }

        // A mismatch is only logged, and entries are still processed by key.
        if (snapshot.length != mapping.size()) {
            LOGGER.warn("Snapshot length does not match mapping size!");
        }

        // Each snapshot entry is the attribute name, a newline, and then that attribute's records,
        // one per line. Entries whose name has no mapping are dropped by the filter.
        Arrays.stream(snapshot)
                .map(_data -> {
                    final int indexOf = _data.indexOf('\n');
                    final String key = _data.substring(0, indexOf);
                    return new AbstractMap.SimpleEntry<String, String>(key, _data.substring(indexOf+1));
                })
                .filter(entry -> mapping.get(entry.getKey()) != null)
                .forEach(entry -> {
                    final String key = entry.getKey();
                    // (attr,String[data]) -> (attr,[data])
                    final String[] records = entry.getValue().split("\n");
                    for (final String record : records) {
                        // Empty lines, such as those between two consecutive newlines, carry no
                        // record and are skipped.
                        if(record.isEmpty()) {
                            continue;
                        }
                        // timestamp lies between the first '@' and '[', the value between '[' and the last '@'
                        final int begin = record.indexOf('[') + 1;
                        final int end = record.lastIndexOf('@');
                        // For the record "@123[4.5@", begin is 5 and end is 8, which gives the
                        // timestamp "123" and the value "4.5". A record with an empty value, or
                        // whose last '@' comes before '[', is skipped.
                        if (begin < end) {
                            // This local shadows the field of the same name, and the field is not
                            // changed here.
                            final String timestamp = record.substring(record.indexOf('@') + 1, begin - 1);
                            final String value = record.substring(begin, end);
                            // convert from String to the attribute's type
                            final Class type = types.get(entry.getKey());
                            // For a Double or double type, ConvertUtils turns "4.5" into a Double;
                            // with the String fallback the text passes through as it is.
                            final Object converted = ConvertUtils.convert(value, type);
                            // A timestamp that is not a number throws a NumberFormatException out
                            // of fetch.
                            final long longTimestamp = Long.parseLong(timestamp);
                            final String dataKey = mapping.get(key) + "/value";
                            final String timeKey = mapping.get(key) + "/time";
                            this.data.put(dataKey, converted);
                            time.put(timeKey, longTimestamp);
                        }
                    }
                });
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Attribute
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void write(final Multimap<String, Object> ignored) throws IOException {
        dataFormatServer.write(data);
        dataFormatServer.write(time);
    }
}
