/*
 * Unit tests that run DataFormatServer and StatusServerAdapter against a fake TangoProxy instead
 * of live devices. The fake hands back canned attribute values. It records each command as a line
 * with the NXpath last written, the command, the argument's runtime class and the argument. The
 * assertions can therefore check both which write command was picked and what Java type reached
 * it.
 */
package hzg.wpn.nexus.tango;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.tango.client.ez.proxy.TangoProxy;
import org.tango.client.ez.proxy.TangoProxyException;

public class RulesTest {

    /** Serves the given attributes and records each command as "<NXpath> <command> <argin type> <argin>". */
    private static class FakeProxy implements TangoProxy {
        final Map<String, Object> attributes = new HashMap<>();
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the value of the last attribute write, whatever the attribute's name, so each
         * recorded line carries the path set just before its command. It is null until the first
         * write.
         */
        private Object nxPath;

        @Override
        public String getName() {
            return "fake";
        }

        @Override
        public Object readAttribute(String name) throws TangoProxyException {
            return attributes.get(name);
        }

        @Override
        public void writeAttribute(String name, Object value) {
            nxPath = value;
        }

        @Override
        public Object executeCommand(String name, Object argin) {
            // argin must not be null here, because its class name goes into the record.
            calls.add(nxPath + " " + name + " " + argin.getClass().getSimpleName() + " " + argin);
            return null;
        }
    }

    @Test
    public void dataFormatServerPicksTheWriteCommandByType() throws Exception {
        FakeProxy proxy = new FakeProxy();
        Multimap<String, Object> data = LinkedListMultimap.create();
        // LinkedListMultimap keeps insertion order under one key, so the expected calls are listed
        // in order. Integer, Short and Byte each expect writeInteger with their own class, and a
        // Boolean expects writeString with the text true.
        data.putAll("/p", Arrays.asList(1, (short) 2, (byte) 3, 4L, 5.5f, 6.5d, true, "s"));

        new DataFormatServer(proxy).write(data);

        assertEquals(Arrays.asList("/p writeInteger Integer 1", "/p writeInteger Short 2", "/p writeInteger Byte 3",
                "/p writeLong Long 4", "/p writeFloat Float 5.5", "/p writeDouble Double 6.5",
                "/p writeString String true", "/p writeString String s"), proxy.calls);
    }

    @Test
    public void statusServerAdapterConvertsByMetaTypeAndSkipsBadRecords() throws Exception {
        FakeProxy statusServer = new FakeProxy();
        statusServer.attributes.put("meta", new String[]{"i->int", "f->java.lang.Float", "u->no.such.Type", "b->boolean"});
        // Each entry is the attribute name, a newline, then records shaped "@time[value@". The
        // second record of i, "@200@[8", does not fit that shape and is expected to be dropped, so
        // i yields only 7 at time 100.
        statusServer.attributes.put("updates", new String[]{"i\n@100[7@\n\n@200@[8", "f\n@1[1.5@", "u\n@2[x@", "b\n@3[true@"});
        FakeProxy dataFormatServer = new FakeProxy();
        Map<String, String> mapping = new HashMap<>();
        for (String attr : new String[]{"i", "f", "u", "b"}) {
            mapping.put(attr, "/t/" + attr);
        }

        StatusServerAdapter adapter = new StatusServerAdapter(statusServer, new DataFormatServer(dataFormatServer));
        adapter.fetch(mapping);
        adapter.write(null);

        List<String> calls = dataFormatServer.calls;
        // The eight calls are one value line and one time line per attribute, and containsAll
        // leaves their order open. The unknown type of u and boolean both expect writeString, int
        // expects Integer, and every time goes out as a Long.
        assertEquals(8, calls.size());
        assertEquals(true, calls.containsAll(Arrays.asList("/t/i/value writeInteger Integer 7",
                "/t/f/value writeFloat Float 1.5", "/t/u/value writeString String x", "/t/b/value writeString String true",
                "/t/i/time writeLong Long 100", "/t/f/time writeLong Long 1", "/t/u/time writeLong Long 2",
                "/t/b/time writeLong Long 3")));
    }
}
