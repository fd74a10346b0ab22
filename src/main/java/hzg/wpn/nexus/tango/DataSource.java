/*
 * The reading end of a transfer: given a map from attribute name to target path, it gathers values
 * keyed by target path.
 */
package hzg.wpn.nexus.tango;

import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Map;

public interface DataSource {
    Multimap<String, Object> fetch(Map<String, String> mapping) throws IOException;
}
