/*
 * Builds SQL WHERE fragments with bound arguments through static factories; every equality factory
 * ends in of, which writes "column = ?" with one string argument. and and or wrap each part in
 * parentheses and concatenate the arguments in the same order, so nested combinations keep
 * placeholders and values aligned.
 */
package data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A selection with "?" placeholders and its arguments. Values are always bound as strings; the
 * columns' INTEGER affinity turns numeric strings back into numbers.
 */
public class QueryParams {

    private final String selection;
    private final String[] selectionArgs;

    /**
     * The varargs form lets isNotNull pass no values and get an empty argument array.
     */
    private QueryParams(String selection, String... selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    /**
     * column = value.
     */
    public static QueryParams of(String column, String value) {
        // For example of("name", "Ann") gives the selection "name = ?" with args ["Ann"].
        return new QueryParams(column + " = ?", value);
    }

    public static QueryParams equalTo(String column, String value) {
        return of(column, value);
    }

    public static QueryParams eq(String column, String value) {
        return of(column, value);
    }

    public static QueryParams equal(String column, String value) {
        return of(column, value);
    }

    public static QueryParams ofString(String column, String value) {
        return of(column, value);
    }

    public static QueryParams equalsString(String column, String value) {
        return of(column, value);
    }

    public static QueryParams ofLong(String column, long value) {
        // The number is bound as its decimal text, so 42 becomes "42".
        return of(column, Long.toString(value));
    }

    public static QueryParams equalLong(String column, long value) {
        return ofLong(column, value);
    }

    public static QueryParams equalsLong(String column, long value) {
        return ofLong(column, value);
    }

    /**
     * Booleans are stored as 1 or 0.
     */
    public static QueryParams equalsBoolean(String column, boolean value) {
        return of(column, value ? "1" : "0");
    }

    public static QueryParams isNotNull(String column) {
        // Its argument array is empty, so join adds no values for it.
        return new QueryParams(column + " IS NOT NULL");
    }

    /**
     * Values starting with the token, ignoring ASCII case.
     */
    public static QueryParams like(String column, String token) {
        // The token is not escaped, so a % or _ inside it still acts as a wildcard.
        return new QueryParams(column + " LIKE ?", token + "%");
    }

    /**
     * Values holding the token anywhere, ignoring ASCII case.
     */
    public static QueryParams contains(String column, String token) {
        // For example contains("name", "an") binds "%an%", which matches both Ann and Dana.
        return new QueryParams(column + " LIKE ?", "%" + token + "%");
    }

    public static QueryParams and(QueryParams... params) {
        return join(" AND ", params);
    }

    public static QueryParams or(QueryParams... params) {
        return join(" OR ", params);
    }

    /**
     * For example and(of("x", "1"), of("y", "2")) gives "(x = ?) AND (y = ?)" with args ["1",
     * "2"].
     */
    private static QueryParams join(String operator, QueryParams... params) {
        List<String> clauses = new ArrayList<>();
        List<String> args = new ArrayList<>();
        for (QueryParams p : params) {
            // The parentheses keep each part's own grouping, so and(or(p, q), r) reads as ((p) OR
            // (q)) AND (r).
            clauses.add("(" + p.selection + ")");
            args.addAll(Arrays.asList(p.selectionArgs));
        }
        return new QueryParams(String.join(operator, clauses), args.toArray(new String[0]));
    }
}
