/*
 * The receiving end of a transfer: it accepts path-to-values data and reports failure as
 * IOException.
 */
package hzg.wpn.nexus.tango;

import com.google.common.collect.Multimap;

import java.io.IOException;

public interface DataSink {
    void write(Multimap<String, Object> data) throws IOException;
}
