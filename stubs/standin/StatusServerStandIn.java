// Stand-in for the status server. Its records come from the plain text file named by the system
// property "file", one record a line: attribute, type, timestamp, value.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.tango.server.ServerManager;
import org.tango.server.annotation.Attribute;
import org.tango.server.annotation.Command;
import org.tango.server.annotation.Device;
import org.tango.server.annotation.Init;

/**
 * Init loads the file into per-attribute types and records sorted by timestamp, skipping lines
 * without four fields; Meta lists attr->type pairs, Updates gives every record, and getSnapshot
 * keeps each attribute's last record at or before the timestamp.
 */
@Device
public class StatusServerStandIn {
    private final Map<String, String> types = new LinkedHashMap<>();
    /** Each attribute's records as {timestamp, value}, in time order. */
    private final Map<String, List<String[]>> records = new LinkedHashMap<>();

    public static void main(String[] args) {
        ServerManager.getInstance().start(args, StatusServerStandIn.class);
    }

    @Init
    public void init() throws IOException {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("file")))) {
            String[] fields = line.trim().split("\\s+", 4);
            if (fields.length == 4) {
                types.put(fields[0], fields[1]);
                records.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(new String[]{fields[2], fields[3]});
            }
        }
        records.values().forEach(list -> list.sort(Comparator.comparingLong(r -> Long.parseLong(r[0]))));
    }

    @Attribute
    public String[] getMeta() {
        return types.entrySet().stream().map(e -> e.getKey() + "->" + e.getValue()).toArray(String[]::new);
    }

    @Attribute
    public String[] getUpdates() {
        return entries(list -> list);
    }

    @Command
    public String[] getSnapshot(long timestamp) {
        return entries(list -> list.stream().filter(r -> Long.parseLong(r[0]) <= timestamp)
                .reduce((a, b) -> b).map(Collections::singletonList).orElse(Collections.emptyList()));
    }

    /** One entry an attribute: "<attr>\n@<timestamp>[<value>@\n...". */
    private String[] entries(UnaryOperator<List<String[]>> select) {
        return records.entrySet().stream().map(e -> {
            StringBuilder entry = new StringBuilder(e.getKey()).append('\n');
            select.apply(e.getValue()).forEach(r -> entry.append('@').append(r[0]).append('[').append(r[1]).append("@\n"));
            return entry.toString();
        }).toArray(String[]::new);
    }
}
