/*
 * Appends each join to the base table name in call order; build returns the accumulated text, and
 * the two public join methods differ only in the join keyword.
 */
package sql;

/**
 * Builds a join expression (a FROM clause) on one base table. A foreign key is an inner join; a
 * nullable foreign key is a left outer join, so base rows without a linked row are kept.
 */
public class IndexBuilder {

    private final StringBuilder sql;

    public IndexBuilder(String baseTable) {
        sql = new StringBuilder(baseTable);
    }

    public IndexBuilder addForeignKey(String table, String column, String otherColumn) {
        return join("JOIN", table, column, otherColumn);
    }

    public IndexBuilder addNullableForeignKey(String table, String column, String otherColumn) {
        return join("LEFT OUTER JOIN", table, column, otherColumn);
    }

    private IndexBuilder join(String kind, String table, String column, String otherColumn) {
        // Example: new IndexBuilder("a").addForeignKey("b", "a.x", "b.y").build() gives "a JOIN b
        // ON a.x = b.y".
        sql.append(' ').append(kind).append(' ').append(table)
                .append(" ON ").append(column).append(" = ").append(otherColumn);
        return this;
    }

    public String build() {
        return sql.toString();
    }
}
