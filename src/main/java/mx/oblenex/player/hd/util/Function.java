/*
 * Builds a new HashMap on every call, with the five arguments under fixed keys; a null argument is
 * stored as a null value, which HashMap allows.
 */
package mx.oblenex.player.hd.util;

import java.util.HashMap;

public class Function {

    /**
     * One gallery row, keyed by field name; the grid reads "path" and "timestamp".
     */
    public static HashMap<String, String> mappingInbox(String album, String path, String timestamp, String time, String size) {
        HashMap<String, String> map = new HashMap<>();
        map.put("album", album);
        map.put("path", path);
        map.put("timestamp", timestamp);
        map.put("time", time);
        map.put("size", size);
        return map;
    }
}
