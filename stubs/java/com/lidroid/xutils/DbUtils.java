// Stand-in for xUtils 2 (com.lidroid.xutils.DbUtils): a small object store over
// android.database.sqlite. Each entity class gets a table named after its simple class name, with
// one column per field of a simple type (int, long, boolean, float, double, their boxes, String) and
// the field "id" as auto-increment primary key. All values go through bind arguments.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private static final String ID = "id";

    private final SQLiteDatabase database;
    /** Entity classes whose table is known to exist. */
    private final Set<Class<?>> createdTables = new HashSet<Class<?>>();

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens (or creates) dbName in the app's database directory. When the stored version differs
     * from dbVersion, listener decides what to do with the old data (without a listener, the old
     * tables are dropped), and the new version is recorded.
     */
    public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
        SQLiteDatabase database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        DbUtils dbUtils = new DbUtils(database);
        int oldVersion = database.getVersion();
        if (oldVersion != dbVersion) {
            if (oldVersion != 0) {
                if (listener != null) {
                    listener.onUpgrade(dbUtils, oldVersion, dbVersion);
                } else {
                    try {
                        dbUtils.dropDb();
                    } catch (DbException e) {
                        // A failed drop throws here; xUtils 2 logs the error instead and still
                        // records the new version.
                        throw new IllegalStateException(e);
                    }
                }
            }
            database.setVersion(dbVersion);
        }
        return dbUtils;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        Class<T> type = (Class<T>) selector.getEntityType();
        // The table is created here, so a class with no table yet gives an empty list; xUtils 2
        // returns null from findAll when the table does not exist.
        createTableIfNeeded(type);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(tableName(type)));
        if (selector.getWhereClause() != null) {
            sql.append(" WHERE ").append(selector.getWhereClause());
        }
        List<T> result = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql.toString(), selector.getWhereArgs());
            List<Field> fields = columnFields(type);
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (Field field : fields) {
                    readColumn(cursor, field, entity);
                }
                result.add(entity);
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /** Inserts entity as a new row and writes the row's new id back into its id field. */
    public synchronized void saveBindingId(Object entity) throws DbException {
        insert(entity, false);
    }

    /**
     * Updates the row with entity's id, or inserts a new row (binding its id) when id is unset. As in
     * xUtils, an entity whose row was deleted is not stored again.
     */
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        saveOrUpdateOne(entity);
    }

    public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                saveOrUpdateOne(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public synchronized void delete(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        // The table is created even for a delete; xUtils 2 returns without doing anything when the
        // entity's table does not exist.
        createTableIfNeeded(type);
        try {
            database.delete(quote(tableName(type)), quote(ID) + " = ?",
                    new String[]{String.valueOf(idOf(entity))});
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Drops every table of this database. */
    public synchronized void dropDb() throws DbException {
        List<String> tables = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ?"
                    + " AND substr(name, 1, 7) <> ? AND name <> ?",
                    new String[]{"table", "sqlite_", "android_metadata"});
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
            for (String table : tables) {
                database.execSQL("DROP TABLE IF EXISTS " + quote(table));
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        createdTables.clear();
    }

    private void saveOrUpdateOne(Object entity) throws DbException {
        if (idOf(entity) == 0) {
            insert(entity, false);
            return;
        }
        Class<?> type = entity.getClass();
        createTableIfNeeded(type);
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(type)) {
                putColumn(values, field, entity);
            }
            database.update(quote(tableName(type)), values, quote(ID) + " = ?",
                    new String[]{String.valueOf(idOf(entity))});
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private void insert(Object entity, boolean withId) throws DbException {
        Class<?> type = entity.getClass();
        createTableIfNeeded(type);
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(type)) {
                if (field.getName().equals(ID) && !withId) {
                    continue;
                }
                putColumn(values, field, entity);
            }
            long rowId = database.insertWithOnConflict(quote(tableName(type)), null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            if (rowId == -1) {
                throw new DbException("insert into " + tableName(type) + " failed");
            }
            Field idField = idField(type);
            if (idField.getType() == int.class || idField.getType() == Integer.class) {
                idField.set(entity, (int) rowId);
            } else {
                idField.set(entity, rowId);
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private void createTableIfNeeded(Class<?> type) throws DbException {
        if (createdTables.contains(type)) {
            return;
        }
        idField(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(tableName(type))).append(" (")
                .append(quote(ID)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columnFields(type)) {
            if (!field.getName().equals(ID)) {
                sql.append(", ").append(quote(field.getName())).append(' ').append(sqlType(field.getType()));
            }
        }
        sql.append(')');
        try {
            database.execSQL(sql.toString());
        } catch (SQLException e) {
            throw new DbException(e);
        }
        createdTables.add(type);
    }

    private static String tableName(Class<?> type) {
        // Only the simple class name is used, so two entity classes with the same simple name
        // share one table; xUtils 2 names the table after the full class name with dots replaced
        // by underscores, unless @Table gives a name.
        return type.getSimpleName();
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Instance fields of simple types, in declaration order; the rest are not stored. */
    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                    || sqlType(field.getType()) == null) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        // Fields of any other type, such as Date or byte[], are left out of the table here; xUtils
        // 2 stores those through its column converters.
        return null;
    }

    private static Field idField(Class<?> type) throws DbException {
        try {
            // Only a field named id is taken as the key; xUtils 2 also accepts a field annotated
            // with @Id or one named _id.
            Field field = type.getDeclaredField(ID);
            Class<?> t = field.getType();
            if (t != int.class && t != Integer.class && t != long.class && t != Long.class) {
                throw new DbException(type.getName() + ".id must be an int or long");
            }
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new DbException(type.getName() + " has no id field");
        }
    }

    private static long idOf(Object entity) throws DbException {
        try {
            Object id = idField(entity.getClass()).get(entity);
            return id == null ? 0 : ((Number) id).longValue();
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void putColumn(ContentValues values, Field field, Object entity) throws IllegalAccessException {
        String name = field.getName();
        Object value = field.get(entity);
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Integer) {
            values.put(name, (Integer) value);
        } else if (value instanceof Long) {
            values.put(name, (Long) value);
        } else if (value instanceof Boolean) {
            values.put(name, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Float) {
            values.put(name, (Float) value);
        } else if (value instanceof Double) {
            values.put(name, (Double) value);
        } else {
            values.put(name, (String) value);
        }
    }

    private static void readColumn(Cursor cursor, Field field, Object entity) throws IllegalAccessException {
        int index = cursor.getColumnIndex(field.getName());
        if (index < 0 || cursor.isNull(index)) {
            if (!field.getType().isPrimitive()) {
                field.set(entity, null);
            }
            return;
        }
        Class<?> t = field.getType();
        if (t == int.class || t == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else if (t == long.class || t == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (t == boolean.class || t == Boolean.class) {
            field.set(entity, cursor.getInt(index) != 0);
        } else if (t == float.class || t == Float.class) {
            field.set(entity, cursor.getFloat(index));
        } else if (t == double.class || t == Double.class) {
            field.set(entity, cursor.getDouble(index));
        } else {
            field.set(entity, cursor.getString(index));
        }
    }
}
