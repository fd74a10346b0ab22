/*
 * Integration tests that launch start.sh through bash, with DFS_FILE naming the text file where
 * the data format server records each write. They then act as a Tango client on the adapter
 * devices at port 10004 and on the test device at port 10001. Setup polls the manual device until
 * it answers. Each test notes the file's length before its commands and compares only the lines
 * appended after that point, so tests stay independent while the file grows for the whole run.
 * Teardown kills the started process tree.
 */
package hzg.wpn.nexus.tango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import fr.esrf.Tango.DevFailed;
import fr.esrf.Tango.DevState;
import fr.esrf.TangoApi.DeviceAttribute;
import fr.esrf.TangoApi.DeviceData;
import fr.esrf.TangoApi.DeviceProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tango.client.ez.proxy.TangoProxies;

/**
 * Runs start.sh as the README does and drives the adapter's devices as a Tango client.
 */
public class StartedDevicesTest {
    /**
     * The #dbase=no suffix reaches the device without a Tango database. This URI also serves as
     * the data source given to the manual device.
     */
    private static final String TANGO_TEST = "tango://localhost:10001/sys/tg_test/1#dbase=no";
    private static final File DFS_FILE = new File("target/test-data_format_server.txt");
    private static Process start;

    @BeforeClass
    public static void startDevices() throws Exception {
        // Deleting the file from an earlier run means that anything after a recorded length
        // belongs to this run.
        Files.deleteIfExists(DFS_FILE.toPath());
        ProcessBuilder builder = new ProcessBuilder("bash", "start.sh").redirectErrorStream(true)
                .redirectOutput(new File("target/start.log"));
        builder.environment().put("DFS_FILE", DFS_FILE.getAbsolutePath());
        start = builder.start();
        // Waits for up to 121 attempts 500 ms apart, about a minute in all. A DevFailed means the
        // device is not serving yet, and a dead script ends the wait at once.
        for (int i = 0; ; i++) {
            try {
                device("manual").state();
                return;
            } catch (DevFailed e) {
                if (i == 120 || !start.isAlive()) {
                    throw new AssertionError("adapter did not start, see target/start.log");
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopDevices() {
        // descendants() is taken while bash still runs, because the servers it started sit below
        // it and destroying bash alone does not stop them.
        start.descendants().forEach(ProcessHandle::destroy);
        start.destroy();
    }

    private static DeviceProxy device(String member) throws DevFailed {
        // #dbase=no connects straight to the adapter server's port instead of looking the device
        // up in a Tango database.
        return new DeviceProxy("tango://localhost:10004/test/adapter/" + member + "#dbase=no");
    }

    private static void command(DeviceProxy device, String name, String... argin) throws DevFailed {
        DeviceData data = new DeviceData();
        // The argin is a string array, and add_mapping needs exactly two entries: the attribute
        // name, then the target path.
        data.insert(argin);
        device.command_inout(name, data);
    }

    /** Runs the commands on the device; returns the lines that reached the data format server meanwhile. */
    private static List<String> written(String member, String... commands) throws Exception {
        // The lines are assumed to be in the file once the last command returns, since the file is
        // read right afterwards without waiting.
        long before = DFS_FILE.length();
        for (String command : commands) {
            device(member).command_inout(command);
        }
        return newLines(before);
    }

    private static List<String> newLines(long offset) throws IOException {
        if (!DFS_FILE.exists()) {
            return Arrays.asList();
        }
        // The byte length is reused as a character index, which holds while the file contains only
        // single-byte characters.
        String all = new String(Files.readAllBytes(DFS_FILE.toPath()));
        // When nothing was appended, this gives a list holding one empty string, not an empty
        // list.
        return Arrays.asList(all.substring((int) offset).split("\n"));
    }

    /** The write command that each target path got. */
    private static Map<String, String> commandByPath(List<String> lines) {
        Map<String, String> commands = new HashMap<>();
        for (String line : lines) {
            String[] parts = line.split(" ");
            // A later line for the same path overwrites an earlier one, so repeated writes
            // collapse to one entry. For example, "/entry/tg_test/double writeDouble 1.5" maps
            // /entry/tg_test/double to writeDouble.
            commands.put(parts[0], parts[1]);
        }
        return commands;
    }

    /**
     * The five paths the tg_test adapter maps. long and short both expect writeInteger, and
     * boolean goes through writeString.
     */
    private static final Map<String, String> TG_TEST_COMMANDS = ImmutableMap.of(
            "/entry/tg_test/double", "writeDouble", "/entry/tg_test/long", "writeInteger",
            "/entry/tg_test/short", "writeInteger", "/entry/tg_test/string", "writeString",
            "/entry/tg_test/boolean", "writeString");

    @Test
    public void devicesAreOnAndShowTheirMapping() throws Exception {
        for (String member : new String[]{"status_server", "predator", "tg_test", "manual"}) {
            assertEquals(member, DevState.ON, device(member).state());
        }
        List<String> mapping = Arrays.asList(device("tg_test").read_attribute("mapping").extractStringArray());
        // Five entries of the form attribute->path, one for each path in TG_TEST_COMMANDS.
        assertEquals(5, mapping.size());
        assertTrue(mapping.contains("double_scalar->/entry/tg_test/double"));
    }

    @Test
    public void tgTestFetchAndWriteSendsEveryMappedValueByType() throws Exception {
        assertEquals(TG_TEST_COMMANDS, commandByPath(written("tg_test", "fetch_data", "write_data")));
    }

    @Test
    public void predatorFetchAndWriteSendsEveryMappedValueByType() throws Exception {
        assertEquals(ImmutableMap.of("/entry/predator/float", "writeFloat", "/entry/predator/long64", "writeLong",
                "/entry/predator/double", "writeDouble"), commandByPath(written("predator", "fetch_data", "write_data")));
    }

    @Test
    public void pushDataFromSeveralClientsWritesEachValueUnderItsOwnPath() throws Exception {
        long before = DFS_FILE.length();
        ExecutorService clients = Executors.newFixedThreadPool(4);
        // Eight push_data calls run on a pool of four threads, so up to four run at once, and get
        // rethrows any failure of a call.
        for (Future<Object> push : clients.invokeAll(Collections.nCopies(8,
                () -> device("tg_test").command_inout("push_data")))) {
            push.get();
        }
        clients.shutdown();
        List<String> lines = newLines(before);
        // Each push writes every mapped path once, so 8 × 5 = 40 lines. A path paired with another
        // path's command would mean two clients' path settings and write commands interleaved.
        assertEquals(8 * TG_TEST_COMMANDS.size(), lines.size());
        for (String line : lines) {
            assertEquals(line, TG_TEST_COMMANDS.get(line.split(" ")[0]), line.split(" ")[1]);
        }
    }

    @Test
    public void manualDeviceTakesDataSourceAndMappingFromTheClient() throws Exception {
        DeviceProxy manual = device("manual");
        // Each of the three calls below must be refused before a valid source and mapping are set.
        try {
            manual.command_inout("push_data");
            fail("push_data without a data_src fails");
        } catch (DevFailed expected) {
        }
        try {
            manual.write_attribute(new DeviceAttribute("data_src", "sys/tg_test/1"));
            fail("a data_src without tango:// is refused");
        } catch (DevFailed expected) {
        }
        try {
            command(manual, "add_mapping", "long_scalar");
            fail("add_mapping takes two strings");
        } catch (DevFailed expected) {
        }
        manual.write_attribute(new DeviceAttribute("data_src", TANGO_TEST));
        command(manual, "add_mapping", "long_scalar", "/entry/manual/long");
        assertEquals(Arrays.asList("long_scalar->/entry/manual/long"),
                Arrays.asList(manual.read_attribute("mapping").extractStringArray()));

        List<String> lines = written("manual", "fetch_data", "write_data");
        assertEquals(1, lines.size());
        // Only the shape of the line is checked, an integer that may be negative, because the
        // value is read live from the test device.
        assertTrue(lines.get(0), lines.get(0).matches("/entry/manual/long writeInteger -?\\d+"));
    }

    @Test
    public void statusServerUpdatesAreWrittenWithTheirTimes() throws Exception {
        List<String> lines = written("status_server", "fetch_data", "write_data");
        // Only membership is checked. Temperature has three records, counter two and shutter one,
        // and each value line is paired with its time line.
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList(
                "/entry/status/temperature/value writeDouble 20.5", "/entry/status/temperature/time writeLong 1000",
                "/entry/status/temperature/value writeDouble 21.0", "/entry/status/temperature/time writeLong 2000",
                "/entry/status/temperature/value writeDouble 21.5", "/entry/status/temperature/time writeLong 3000",
                "/entry/status/counter/value writeInteger 7", "/entry/status/counter/time writeLong 1500",
                "/entry/status/counter/value writeInteger 8", "/entry/status/counter/time writeLong 2500",
                "/entry/status/shutter/value writeString open", "/entry/status/shutter/time writeLong 1200")));
    }

    @Test
    public void statusServerWritesTheSnapshotAtTheWrittenTimestamp() throws Exception {
        DeviceProxy statusServer = device("status_server");
        statusServer.write_attribute(new DeviceAttribute("timestamp", 2500L));
        try {
            assertEquals(2500L, statusServer.read_attribute("timestamp").extractLong64());
            // The buffers keep earlier fetches, so the snapshot is what each path got last.
            Map<String, String> last = new HashMap<>();
            for (String line : written("status_server", "fetch_data", "write_data")) {
                last.put(line.substring(0, line.indexOf(' ')), line);
            }
            // Worked through the records at 2500: temperature at 1000, 2000 and 3000 keeps 21.0
            // from 2000. Counter at 1500 and 2500 keeps 8, because 2500 itself counts. Shutter
            // keeps open from 1200.
            assertEquals(ImmutableMap.of(
                    "/entry/status/temperature/value", "/entry/status/temperature/value writeDouble 21.0",
                    "/entry/status/temperature/time", "/entry/status/temperature/time writeLong 2000",
                    "/entry/status/counter/value", "/entry/status/counter/value writeInteger 8",
                    "/entry/status/counter/time", "/entry/status/counter/time writeLong 2500",
                    "/entry/status/shutter/value", "/entry/status/shutter/value writeString open",
                    "/entry/status/shutter/time", "/entry/status/shutter/time writeLong 1200"), last);
        } finally {
            // Writing 0 back keeps the 2500 timestamp from reaching tests that run after this one.
            statusServer.write_attribute(new DeviceAttribute("timestamp", 0L));
        }
    }

    @Test
    public void aFailedReadIsSkippedByTangoDataSourceButFailsThePredatorFetch() throws Exception {
        Map<String, String> mapping = ImmutableMap.of("long_scalar", "/a", "no_such_attribute", "/b");
        // long_scalar reads and no_such_attribute does not, so TangoDataSource is expected to drop
        // the failed path and keep only /a.
        assertEquals(ImmutableSet.of("/a"), TangoDataSource.newInstance(TANGO_TEST).fetch(mapping).keySet());
        try {
            // The same mapping through PreXperimentDataCollectorAdapter must end in an IOException
            // instead.
            new PreXperimentDataCollectorAdapter(TangoProxies.newDeviceProxyWrapper(TANGO_TEST)).fetch(mapping);
            fail("one failed read fails the whole fetch");
        } catch (IOException expected) {
        }
    }
}
