// Part of the stand-in for the app's backend (see StandInServer): one in-memory table, its
// rows keyed by the app's SQLite column names, so that reply rows carry the columns the
// client's tables take, in their order.
package server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Table {
    final String[] cols;
    final Map<String, String> defaults = new LinkedHashMap<>();
    final List<Map<String, String>> rows = new ArrayList<>();
    private final String idCol;
    private int nextId = 1;

    // spec: "Col1,Col2=default,..."; idCol, if not null, is numbered by the table.
    Table(String idCol, String spec) {
        this.idCol = idCol;
        String[] parts = spec.split(",");
        cols = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            cols[i] = kv[0];
            defaults.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
    }

    Map<String, String> insert(String... kv) {
        Map<String, String> r = new LinkedHashMap<>(defaults);
        if (idCol != null) r.put(idCol, Integer.toString(nextId++));
        set(r, kv);
        rows.add(r);
        return r;
    }

    static void set(Map<String, String> r, String... kv) {
        for (int i = 0; i + 1 < kv.length; i += 2) r.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
    }

    List<Map<String, String>> find(String... kv) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> r : rows) {
            boolean ok = true;
            for (int i = 0; i + 1 < kv.length && ok; i += 2) ok = kv[i + 1].equals(r.get(kv[i]));
            if (ok) l.add(r);
        }
        return l;
    }

    Map<String, String> one(String... kv) {
        List<Map<String, String>> l = find(kv);
        return l.isEmpty() ? null : l.get(0);
    }

    // Reply rows: the given rows cut to cols, in that order.
    static List<Map<String, String>> out(Collection<Map<String, String>> rs, String... cols) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> r : rs) {
            Map<String, String> o = new LinkedHashMap<>();
            for (String c : cols) o.put(c, r.containsKey(c) ? r.get(c) : "");
            l.add(o);
        }
        return l;
    }

    List<Map<String, String>> out(Collection<Map<String, String>> rs) {
        return out(rs, cols);
    }
}
