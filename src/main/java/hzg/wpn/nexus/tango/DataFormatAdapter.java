/*
 * Runs a Tango device that copies values from a data source to a data sink, filing each source
 * attribute under a target path taken from a name map. initDevice picks the source and sink from
 * the device name and settings.properties, and loads the map from a resource; add_mapping can
 * extend the map later. A client either calls fetch_data and then write_data, which hand the
 * result over through the data field, or calls push_data, which does both steps in one queued job.
 * In the status-server case one adapter is both source and sink, and the device gains a dynamic
 * timestamp attribute.
 */
package hzg.wpn.nexus.tango;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import fr.esrf.Tango.AttrDataFormat;
import fr.esrf.Tango.AttrWriteType;
import fr.esrf.Tango.DevFailed;
import fr.esrf.Tango.DevState;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.tango.DeviceState;
import org.tango.client.ez.proxy.TangoProxies;
import org.tango.server.InvocationContext;
import org.tango.server.ServerManager;
import org.tango.server.StateMachineBehavior;
import org.tango.server.annotation.AroundInvoke;
import org.tango.server.annotation.Attribute;
import org.tango.server.annotation.Command;
import org.tango.server.annotation.Delete;
import org.tango.server.annotation.Device;
import org.tango.server.annotation.DeviceManagement;
import org.tango.server.annotation.DynamicManagement;
import org.tango.server.annotation.Init;
import org.tango.server.annotation.State;
import org.tango.server.annotation.StateMachine;
import org.tango.server.annotation.Status;
import org.tango.server.annotation.TransactionType;
import org.tango.server.attribute.AttributeConfiguration;
import org.tango.server.attribute.AttributeValue;
import org.tango.server.attribute.IAttributeBehavior;
import org.tango.server.device.DeviceManager;
import org.tango.server.dynamic.DynamicManager;
import org.tango.utils.DevFailedUtils;

@Device(transactionType = TransactionType.NONE)
public class DataFormatAdapter {

    /**
     * Settings key whose value is the address of the sink device; each of the four init branches
     * reads it.
     */
    public static final String DATA_FORMAT_SERVER_URI = "data_format_server_uri";

    private static final Logger logger = LoggerFactory.getLogger(DataFormatAdapter.class);
    private static final XLogger xlogger = XLoggerFactory.getXLogger(DataFormatAdapter.class);
    /**
     * Runs push_data jobs one at a time, so jobs of several clients don't mix their values on the
     * shared sink. push_data waits for its job, and a job's exception reaches the client.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Maps a source attribute name to a target path. It is filled from the .mapping resource at
     * init and by add_mapping, and passed to every fetch. It is concurrent, as add_mapping may run
     * while a push_data job reads it.
     */
    private Map<String, String> mapping = new ConcurrentHashMap<>();
    /**
     * Injected by the server through setDeviceManager. initDevice reads the device name from it,
     * so it must be set before init runs.
     */
    @DeviceManagement
    private DeviceManager deviceManager;
    /**
     * The status-server branch, the predator branch and the plain-name branch of init set it. For
     * any other name it stays null until data_src is written, and fetch_data and push_data need it
     * set.
     */
    private DataSource src;
    private DataSink trg;
    /**
     * Holds the result of the last fetch_data until write_data sends it. A second fetch_data
     * replaces it. Before the first fetch_data it is empty, so write_data sends nothing.
     */
    private Multimap<String, Object> data = ImmutableMultimap.of();
    /**
     * Injected through setDynamicManager; the status-server overload of setDataSource adds the
     * timestamp attribute through it.
     */
    @DynamicManagement
    private DynamicManager dynamicManager;
    /**
     * Starts as UNKNOWN; the state machine on initDevice moves the device to ON once init returns.
     */
    @State
    private DevState state = DevState.UNKNOWN;
    @Status
    private String status = "Server is starting. The device state is unknown";

    /**
     * Hands the class and the command-line arguments to the Tango server manager, which creates
     * and initializes the devices.
     */
    public static void main(final String[] args) {
        ServerManager.getInstance().start(args, DataFormatAdapter.class);
        System.out.println("------- Started -------------");
    }

    public void setDeviceManager(final DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Runs at server start rather than on first use. The third slash-separated part of the device
     * name selects the case, e.g. "x/y/status_server_a" gives "status_server_a". The checks run in
     * order, so a name containing both "status_server" and "predator" takes the first branch. The
     * first two branches read the source address from settings under that name without first
     * checking that the key exists.
     */
    @Init(lazyLoading = false)
    @StateMachine(endState = DeviceState.ON)
    public final void initDevice() throws Exception {
        xlogger.entry();

        logger.debug("init");

        Properties settings = ResourceManager.loadResource("settings.properties");
        String[] thisDeviceNameParts = deviceManager.getName().split("/");
        String devName = thisDeviceNameParts[2];

        if (devName.contains("status_server")) {
            // One adapter serves as both source and sink, and it gets its own sink for the data
            // format server to forward to.
            StatusServerAdapter adapter = new StatusServerAdapter(TangoProxies.newDeviceProxyWrapper(settings.getProperty(devName)),
                    new DataFormatServer(TangoProxies.newDeviceProxyWrapper(settings.getProperty(DATA_FORMAT_SERVER_URI))));
            // The static type of adapter selects the overload that also registers the timestamp
            // attribute.
            setDataSource(adapter, devName);
            trg = adapter;
        } else if (devName.contains("predator")) {
            setDataSource(new PreXperimentDataCollectorAdapter(TangoProxies.newDeviceProxyWrapper(settings.getProperty(devName))),devName);
            trg = new DataFormatServer(TangoProxies.newDeviceProxyWrapper(settings.getProperty(DATA_FORMAT_SERVER_URI)));
        } else if (settings.containsKey(devName)) {
            setDataSource(TangoDataSource.newInstance(settings.getProperty(devName)), devName);
            trg = new DataFormatServer(TangoProxies.newDeviceProxyWrapper(settings.getProperty(DATA_FORMAT_SERVER_URI)));
        } else {
            // No source is set in this branch, so data_src must be written before fetch_data or
            // push_data.
            trg = new DataFormatServer(TangoProxies.newDeviceProxyWrapper(settings.getProperty(DATA_FORMAT_SERVER_URI)));
        }
        xlogger.exit();
    }

    @Delete
    public final void deleteDevice() throws DevFailed {
        xlogger.entry();
        xlogger.exit();
    }

    /**
     * Only logs entry and exit around each call and changes no state.
     */
    @AroundInvoke
    public final void aroundInvoke(final InvocationContext ctx) throws DevFailed {
        xlogger.entry(ctx);
        xlogger.exit();
    }

    public void setDynamicManager(DynamicManager dynamicManager) {
        this.dynamicManager = dynamicManager;
    }

    public final DevState getState() throws DevFailed {
        return state;
    }

    public void setState(DevState state) {
        this.state = state;
    }

    public final String getStatus() throws DevFailed {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Attribute
    public String[] getMapping() {
        // Each entry is shown as "key->value", in the map's iteration order.
        return Iterables.toArray(Iterables.transform(mapping.entrySet(), new Function<Map.Entry<String, String>, String>() {
            @Override
            public String apply(Map.Entry<String, String> input) {
                return input.getKey() + "->" + input.getValue();
            }
        }), String.class);
    }

    @Attribute(name = "data_src")
    public void setDataSource(String uri) throws IOException {
        if (uri.startsWith("tango://")) {
            src = TangoDataSource.newInstance(uri);
        } else {
            throw new IllegalArgumentException("Source is not a Tango sever. Argument must start with 'tango://'");
        }
    }

    /**
     * Sets the status-server adapter as the source and merges "<devName>.mapping" into the map,
     * overriding keys that are already present. It then adds a read-write long attribute
     * "timestamp" that reads and sets the adapter's timestamp.
     */
    private void setDataSource(final StatusServerAdapter adapter, final String devName) throws DevFailed {
        src = adapter;
        Properties _mapping;
        try {
            _mapping = ResourceManager.loadResource(devName + ".mapping");
        } catch (IOException e) {
            // An IOException while loading the mapping resource becomes a DevFailed, so init
            // fails.
            throw DevFailedUtils.newDevFailed(e);
        }
        mapping.putAll(Maps.fromProperties(_mapping));

        dynamicManager.addAttribute(new IAttributeBehavior() {
            private AttributeConfiguration configuration = new AttributeConfiguration();
            private StateMachineBehavior stateMachine;

            {
                configuration.setName("timestamp");
                configuration.setType(long.class);
                configuration.setWritable(AttrWriteType.READ_WRITE);
                configuration.setFormat(AttrDataFormat.SCALAR);
                stateMachine = new StateMachineBehavior();
            }

            @Override
            public AttributeConfiguration getConfiguration() throws DevFailed {
                return configuration;
            }

            @Override
            public AttributeValue getValue() throws DevFailed {
                return new AttributeValue(adapter.getTimestamp());
            }

            @Override
            public void setValue(AttributeValue value) throws DevFailed {
                adapter.setTimestamp((Long) value.getValue());
            }

            @Override
            public StateMachineBehavior getStateMachine() throws DevFailed {
                return stateMachine;
            }
        });
    }

    /**
     * Does the same as the overload above, but without the timestamp attribute; the predator and
     * plain Tango branches use it.
     */
    private void setDataSource(final DataSource adapter, final String devName) throws DevFailed {
        src = adapter;
        Properties _mapping;
        try {
            _mapping = ResourceManager.loadResource(devName + ".mapping");
        } catch (IOException e) {
            throw DevFailedUtils.newDevFailed(e);
        }
        mapping.putAll(Maps.fromProperties(_mapping));
    }

    /**
     * Expects exactly two strings, the source attribute name and then the target path; any other
     * count throws. A key that is already present gets the new target.
     */
    @Command(name = "add_mapping", inTypeDesc = "", outTypeDesc = "")
    public void addMapping(String[] in) throws Exception {
        xlogger.entry();

        if (in.length != 2) {
            throw new IllegalArgumentException();
        }

        final String key = in[0];
        final String target = in[1];
        mapping.put(key, target);

        xlogger.exit();
    }

    /**
     * Reads every mapped attribute now and keeps the result for write_data; nothing is written
     * yet.
     */
    @Command(name = "fetch_data")
    public void fetch() throws Exception {
        data = src.fetch(mapping);
    }

    /**
     * Sends whatever the last fetch_data stored, so calling it twice sends the same data twice.
     */
    @Command(name = "write_data")
    public void write() throws Exception {
        trg.write(data);
    }

    /**
     * Uses a local result, so the data field used by fetch_data is left as it was. get() blocks
     * until the job ends, and a failure inside the job comes back wrapped in an
     * ExecutionException.
     */
    @Command(name = "push_data")
    public void push() throws Exception {
        exec.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Multimap<String, Object> data = src.fetch(mapping);
                trg.write(data);
                return null;
            }
        }).get();
    }
}
