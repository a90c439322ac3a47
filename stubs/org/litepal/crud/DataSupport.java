// Stand-in for LitePal's DataSupport (org.litepal:core), which no registry here serves. It stores
// each model class in its own SQLite table: one column per non-static field that is not marked
// @Column(ignore = true), plus the row id that found objects keep so that save() updates them.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.annotation.Column;
import org.litepal.tablemanager.Connector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DataSupport {
    private long baseObjId = 0;

    public boolean save() {
        SQLiteDatabase db = database(getClass());
        ContentValues values = values(this, null);
        if (baseObjId > 0 && db.update(table(getClass()), values, "id=?",
                new String[]{String.valueOf(baseObjId)}) > 0) {
            return true;
        }
        baseObjId = db.insert(table(getClass()), null, values);
        return baseObjId > 0;
    }

    /** Writes the fields whose values differ from a new instance's to the rows that match. */
    public int updateAll(String... conditions) {
        try {
            ContentValues values = values(this, getClass().newInstance());
            if (values.size() == 0) {
                return 0;
            }
            return database(getClass()).update(table(getClass()), values,
                    conditions.length > 0 ? conditions[0] : null, args(conditions));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * isEager is ignored here; in LitePal it also loads the model's associated objects.
     */
    public static <T> T findFirst(Class<T> modelClass, boolean isEager) {
        List<T> found = query(modelClass, "id asc", "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public static ClusterQuery order(String column) {
        return new ClusterQuery(column);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return database(modelClass).delete(table(modelClass),
                conditions.length > 0 ? conditions[0] : null, args(conditions));
    }

    static <T> List<T> query(Class<T> modelClass, String orderBy, String limit) {
        List<T> result = new ArrayList<T>();
        Cursor cursor = database(modelClass).query(table(modelClass), null, null, null, null, null,
                orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T model = modelClass.newInstance();
                for (Field field : columns(modelClass)) {
                    int index = cursor.getColumnIndex(field.getName());
                    Class<?> type = field.getType();
                    // Only int, long, boolean and String fields are read back; LitePal also maps
                    // types such as float, double and Date, which here would fail in field.set.
                    if (type == int.class) {
                        field.setInt(model, cursor.getInt(index));
                    } else if (type == long.class) {
                        field.setLong(model, cursor.getLong(index));
                    } else if (type == boolean.class) {
                        field.setBoolean(model, cursor.getInt(index) != 0);
                    } else {
                        field.set(model, cursor.getString(index));
                    }
                }
                ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndex("id"));
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    private static String[] args(String[] conditions) {
        if (conditions.length < 2) {
            return null;
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : modelClass.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                    || (column != null && column.ignore())) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    /** The fields of model, or only those that differ from base's when base is given. */
    private static ContentValues values(Object model, Object base) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                Object value = field.get(model);
                if (base != null && (value == null ? field.get(base) == null : value.equals(field.get(base)))) {
                    continue;
                }
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else {
                    values.put(field.getName(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /**
     * Each call issues create table if not exists for the model; LitePal instead creates its
     * tables from the mapping in litepal.xml when the database is opened.
     */
    private static SQLiteDatabase database(Class<?> modelClass) {
        SQLiteDatabase db = Connector.getDatabase();
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table(modelClass))
                .append(" (id integer primary key autoincrement");
        for (Field field : columns(modelClass)) {
            Class<?> type = field.getType();
            sql.append(", ").append(field.getName())
                    .append(type == String.class ? " text" : " integer");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }
}
