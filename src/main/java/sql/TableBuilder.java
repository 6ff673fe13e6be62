/*
 * Collects column definitions and primary-key names in two separate lists, each in call order, and
 * joins them into one statement in build, with the columns first.
 */
package sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a CREATE TABLE statement. Each primaryKey call adds a column to one (possibly composite)
 * primary key.
 */
public class TableBuilder {

    private final String table;
    private final List<String> columns = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();

    public TableBuilder(String table) {
        this.table = table;
    }

    public TableBuilder integerColumn(String name) {
        return column(name, "INTEGER");
    }

    public TableBuilder intColumn(String name) {
        return column(name, "INT");
    }

    public TableBuilder textColumn(String name) {
        return column(name, "TEXT");
    }

    public TableBuilder realColumn(String name) {
        return column(name, "REAL");
    }

    /**
     * Only records the key name; the column itself must still be added through one of the column
     * methods.
     */
    public TableBuilder primaryKey(String name) {
        keys.add(name);
        return this;
    }

    private TableBuilder column(String name, String type) {
        columns.add(name + " " + type);
        return this;
    }

    /**
     * Example: on table "t", integerColumn("id"), textColumn("name") and primaryKey("id") give
     * "CREATE TABLE t (id INTEGER, name TEXT, PRIMARY KEY (id))".
     */
    public String build() {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        sql.append(String.join(", ", columns));
        // With no key names, the PRIMARY KEY clause is left out entirely.
        if (!keys.isEmpty()) {
            sql.append(", PRIMARY KEY (").append(String.join(", ", keys)).append(")");
        }
        return sql.append(")").toString();
    }
}
