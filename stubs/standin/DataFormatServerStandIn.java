// Stand-in for the data format server, whose real counterpart stores each value at its NXpath in a
// NeXus file. This one appends a line "<NXpath> <command> <value>" per value to the plain text file
// named by the system property "file".
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.tango.server.ServerManager;
import org.tango.server.annotation.Attribute;
import org.tango.server.annotation.Command;
import org.tango.server.annotation.Device;

@Device
public class DataFormatServerStandIn {
    private String nxPath = "";

    public static void main(String[] args) {
        ServerManager.getInstance().start(args, DataFormatServerStandIn.class);
    }

    @Attribute(name = "NXpath")
    public String getNxPath() {
        return nxPath;
    }

    public void setNxPath(String nxPath) {
        this.nxPath = nxPath;
    }

    private synchronized void append(String command, Object value) throws IOException {
        Files.write(Paths.get(System.getProperty("file")),
                (nxPath + " " + command + " " + value + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Command
    public void writeInteger(int value) throws IOException {
        append("writeInteger", value);
    }

    @Command
    public void writeLong(long value) throws IOException {
        append("writeLong", value);
    }

    @Command
    public void writeFloat(float value) throws IOException {
        append("writeFloat", value);
    }

    @Command
    public void writeDouble(double value) throws IOException {
        append("writeDouble", value);
    }

    @Command
    public void writeString(String value) throws IOException {
        append("writeString", value);
    }
}
