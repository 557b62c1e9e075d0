// Stand-in for xUtils 2 (com.lidroid.xutils.db.sqlite.Selector): a query on one entity class with a
// WHERE condition whose values are kept apart as bind arguments.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class Selector {

    private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Set<String> OPERATORS = new HashSet<String>(
            Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=", "LIKE"));

    private final Class<?> entityType;
    private String whereClause;
    private final List<String> whereArgs = new ArrayList<String>();

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /** Sets the condition columnName op ?, with value bound as its argument. */
    public Selector where(String columnName, String op, Object value) {
        if (!COLUMN.matcher(columnName).matches()) {
            throw new IllegalArgumentException("bad column name: " + columnName);
        }
        String operator = op.trim().toUpperCase();
        if (!OPERATORS.contains(operator)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        whereClause = "\"" + columnName + "\" " + operator + " ?";
        whereArgs.clear();
        whereArgs.add(String.valueOf(value));
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The WHERE condition with ? placeholders, or null when there is none. */
    public String getWhereClause() {
        return whereClause;
    }

    public String[] getWhereArgs() {
        return whereArgs.toArray(new String[whereArgs.size()]);
    }
}
