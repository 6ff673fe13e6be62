/*
 * Holds a table name and renders the drop statement for it, inserting the name as given.
 */
package sql;

/**
 * DROP TABLE IF EXISTS, so dropping a table an older schema never had does not fail.
 */
public class DropTableStatement {

    private final String table;

    public DropTableStatement(String table) {
        this.table = table;
    }

    public String toSql() {
        return "DROP TABLE IF EXISTS " + table;
    }
}
