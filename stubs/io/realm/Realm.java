/*
 * Stand-in for Realm 0.8x's io.realm.Realm, written for this project from the app's calls (not
 * Realm's code).
 *
 * One Realm per file path, shared by all threads of the process (every operation locks Realm.class).
 * A managed object is a run-time subclass (ByteBuddy) of its model whose getters and setters of
 * stored fields (getX/isX/setX of a non-static field without @Ignore) read and write the shared row.
 * Each commit writes the whole file as JSON:
 *   {"version": 1, "classes": {"com.example.User": {"columns": {"id": "STRING", "me": "BOOLEAN",
 *    "date": "DATE", "sound": "LINK:com.example.Sound", "users": "LINK_LIST:com.example.User"},
 *    "primaryKey": null, "rows": [{"id": "a", "me": true, ...}, ...]}, ...}}
 * INTEGER is a number, DATE milliseconds, LINK the index of a row in its class's rows, LINK_LIST an
 * array of such indexes. The file is read again when it changed on disk since it was last read or
 * written here.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Realm, which throws when a model is changed outside a write transaction, this stub
 * applies every createObject, setter, list change and removal to the shared rows at once,
 * transaction or not, and only writing the file waits for commitTransaction.
 */
public class Realm {

    private static final String DEFAULT_FILE_NAME = "default.realm";
    private static final HashMap<String, Realm> sRealms = new HashMap<>();
    private static final HashMap<Class<?>, LinkedHashMap<String, Field>> sFields = new HashMap<>();
    private static final HashMap<Class<?>, Class<?>> sManagedClasses = new HashMap<>();

    private final String mPath;
    private final LinkedHashMap<String, Table> mTables = new LinkedHashMap<>();
    private long mVersion;
    private boolean mMigrating;
    private long mFileModified;
    private long mFileLength;

    private Realm(String pPath) {
        mPath = pPath;
    }

    /**
     * Opens files/default.realm. While migrateRealmAtPath runs on it, returns the Realm being
     * migrated without checking its columns.
     */
    public static synchronized Realm getInstance(Context pContext) {
        Realm realm = open(new File(pContext.getFilesDir(), DEFAULT_FILE_NAME).getAbsolutePath());
        if (!realm.mMigrating) {
            for (Map.Entry<String, Table> table : realm.mTables.entrySet()) {
                Class<?> model = modelClass(table.getKey());
                if (model != null && !columns(model).equals(table.getValue().columns)) {
                    throw new RealmMigrationNeededException("Stored columns of " + table.getKey() + " " + table.getValue().columns.keySet() + " differ from its model's " + columns(model).keySet());
                }
            }
        }
        return realm;
    }

    public static synchronized void migrateRealmAtPath(String pPath, RealmMigration pMigration) {
        Realm realm = open(pPath);
        realm.mMigrating = true;
        try {
            realm.mVersion = pMigration.execute(realm, realm.mVersion);
            realm.save();
        } finally {
            realm.mMigrating = false;
        }
    }

    /**
     * Empty in this stub: Realm's beginTransaction takes the write lock and starts a write
     * transaction, but here nothing is locked or recorded, so another thread sees a change as soon
     * as it is made, before any commit.
     */
    public void beginTransaction() {
    }

    /**
     * Writes every table to the file, not only what changed since beginTransaction, and there is
     * no rollback: a change made without a later commit stays in memory and is written by the next
     * commit on the same path.
     */
    public void commitTransaction() {
        synchronized (Realm.class) {
            save();
        }
    }

    /**
     * Empty in this stub: Realm's close releases the instance, and using a closed Realm throws,
     * while here the instance stays open and usable and is handed out again by getInstance.
     */
    public void close() {
    }

    public <E extends RealmObject> E createObject(Class<E> pClass) {
        synchronized (Realm.class) {
            Table table = getTable(pClass);
            Table.Row row = new Table.Row(table);
            for (Map.Entry<String, String> column : table.columns.entrySet()) {
                row.values.put(column.getKey(), Table.defaultValue(column.getValue()));
            }
            table.rows.add(row);
            return get(pClass, row);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> pClass) {
        synchronized (Realm.class) {
            return new RealmQuery<>(this, pClass, new ArrayList<>(getTable(pClass).rows));
        }
    }

    public Table getTable(Class<?> pClass) {
        synchronized (Realm.class) {
            Table table = mTables.get(pClass.getName());
            if (table == null) {
                table = new Table();
                table.columns.putAll(columns(pClass));
                mTables.put(pClass.getName(), table);
            }
            return table;
        }
    }

    /**
     * A fresh managed object of pRow: its @Ignore fields start at their defaults.
     */
    <E extends RealmObject> E get(Class<E> pClass, Table.Row pRow) {
        try {
            E object = pClass.cast(managedClass(pClass).getDeclaredConstructor().newInstance());
            object.mRealm = this;
            object.mRow = pRow;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Cannot create a managed " + pClass.getName() + ": " + e);
        }
    }

    /**
     * Deletes pRow; links to it become null and lists drop it.
     */
    void remove(Table.Row pRow) {
        pRow.table.rows.remove(pRow);
        for (Table table : mTables.values()) {
            for (Table.Row row : table.rows) {
                for (Map.Entry<String, Object> value : row.values.entrySet()) {
                    if (value.getValue() == pRow) {
                        value.setValue(null);
                    } else if (value.getValue() instanceof List) {
                        while (((List<?>) value.getValue()).remove(pRow)) {
                        }
                    }
                }
            }
        }
    }

    static Table.Row rowOf(RealmObject pObject) {
        if (pObject.mRow == null) {
            throw new IllegalArgumentException("Only managed objects can be linked: " + pObject.getClass().getName());
        }
        return pObject.mRow;
    }

    private static final InvocationHandler STORED_FIELD_ACCESSOR = new InvocationHandler() {
        @Override
        public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) {
            synchronized (Realm.class) {
                RealmObject object = (RealmObject) pProxy;
                Field field = fields(pProxy.getClass().getSuperclass()).get(fieldName(pMethod.getName()));
                if (pMethod.getParameterTypes().length == 1) {
                    Object value = pArgs[0];
                    if (value instanceof RealmObject) {
                        value = rowOf((RealmObject) value);
                    } else if (value instanceof Integer) {
                        value = ((Integer) value).longValue();
                    }
                    object.mRow.values.put(field.getName(), value);
                    return null;
                }
                return object.mRealm.toModelValue(field, object.mRow.values.get(field.getName()));
            }
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object toModelValue(Field pField, Object pValue) {
        Class<?> type = pField.getType();
        if (pValue instanceof Table.Row) {
            return get((Class) type, (Table.Row) pValue);
        }
        if (pValue instanceof List) {
            return new RealmList(this, elementClass(pField), (List<Table.Row>) pValue);
        }
        if (pValue == null && type.isPrimitive()) {
            return type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : (Object) 0;
        }
        if (pValue instanceof Long && (type == int.class || type == Integer.class)) {
            return ((Long) pValue).intValue();
        }
        return pValue;
    }

    private static synchronized Class<?> managedClass(Class<?> pModel) {
        Class<?> managed = sManagedClasses.get(pModel);
        if (managed == null) {
            ArrayList<String> accessors = new ArrayList<>();
            for (Method method : pModel.getDeclaredMethods()) {
                if (fields(pModel).containsKey(fieldName(method.getName())) && method.getParameterTypes().length <= 1) {
                    accessors.add(method.getName());
                }
            }
            managed = new ByteBuddy()
                    .subclass(pModel)
                    .method(ElementMatchers.isDeclaredBy(pModel).and(ElementMatchers.namedOneOf(accessors.toArray(new String[0]))))
                    .intercept(InvocationHandlerAdapter.of(STORED_FIELD_ACCESSOR))
                    .make()
                    .load(pModel.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                    .getLoaded();
            sManagedClasses.put(pModel, managed);
        }
        return managed;
    }

    /**
     * getX, isX and setX name the field x.
     */
    private static String fieldName(String pMethodName) {
        int start = pMethodName.startsWith("is") ? 2 : pMethodName.startsWith("get") || pMethodName.startsWith("set") ? 3 : 0;
        if (start == 0 || pMethodName.length() == start) {
            return null;
        }
        return Character.toLowerCase(pMethodName.charAt(start)) + pMethodName.substring(start + 1);
    }

    private static synchronized LinkedHashMap<String, Field> fields(Class<?> pModel) {
        LinkedHashMap<String, Field> fields = sFields.get(pModel);
        if (fields == null) {
            fields = new LinkedHashMap<>();
            for (Field field : pModel.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.isAnnotationPresent(Ignore.class)) {
                    fields.put(field.getName(), field);
                }
            }
            sFields.put(pModel, fields);
        }
        return fields;
    }

    private static LinkedHashMap<String, String> columns(Class<?> pModel) {
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        for (Field field : fields(pModel).values()) {
            Class<?> type = field.getType();
            ColumnType columnType;
            if (type == String.class) {
                columnType = ColumnType.STRING;
            } else if (type == boolean.class || type == Boolean.class) {
                columnType = ColumnType.BOOLEAN;
            } else if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
                columnType = ColumnType.INTEGER;
            } else if (type == Date.class) {
                columnType = ColumnType.DATE;
            } else if (type == RealmList.class) {
                columns.put(field.getName(), ColumnType.LINK_LIST.name() + ":" + elementClass(field).getName());
                continue;
            } else {
                columns.put(field.getName(), ColumnType.LINK.name() + ":" + type.getName());
                continue;
            }
            columns.put(field.getName(), columnType.name());
        }
        return columns;
    }

    private static Class<?> elementClass(Field pField) {
        return (Class<?>) ((ParameterizedType) pField.getGenericType()).getActualTypeArguments()[0];
    }

    private static Class<?> modelClass(String pName) {
        try {
            return Class.forName(pName, false, Realm.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Realm open(String pPath) {
        File file = new File(pPath);
        Realm realm = sRealms.get(pPath);
        if (realm == null || realm.mFileModified != file.lastModified() || realm.mFileLength != file.length()) {
            realm = new Realm(pPath);
            realm.load(file);
            sRealms.put(pPath, realm);
        }
        return realm;
    }

    private void load(File pFile) {
        mFileModified = pFile.lastModified();
        mFileLength = pFile.length();
        if (!pFile.exists()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8));
            mVersion = root.getLong("version");
            JSONObject classes = root.getJSONObject("classes");
            // Every row exists before any value is read, so links can point at any row.
            for (Iterator<String> names = classes.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject storedClass = classes.getJSONObject(name);
                Table table = new Table();
                JSONObject columns = storedClass.getJSONObject("columns");
                for (Iterator<String> columnNames = columns.keys(); columnNames.hasNext(); ) {
                    String column = columnNames.next();
                    table.columns.put(column, columns.getString(column));
                }
                if (!storedClass.isNull("primaryKey")) {
                    table.setPrimaryKey(storedClass.getString("primaryKey"));
                }
                for (int numRow = storedClass.getJSONArray("rows").length(); numRow > 0; numRow--) {
                    table.rows.add(new Table.Row(table));
                }
                mTables.put(name, table);
            }
            for (Map.Entry<String, Table> table : mTables.entrySet()) {
                JSONArray rows = classes.getJSONObject(table.getKey()).getJSONArray("rows");
                for (int numRow = 0; numRow < rows.length(); numRow++) {
                    for (Map.Entry<String, String> column : table.getValue().columns.entrySet()) {
                        table.getValue().rows.get(numRow).values.put(column.getKey(), readValue(rows.getJSONObject(numRow), column.getKey(), column.getValue()));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new RealmException("Cannot read " + pFile + ": " + e);
        }
    }

    private Object readValue(JSONObject pRow, String pColumn, String pType) throws JSONException {
        if (pRow.isNull(pColumn)) {
            return Table.defaultValue(pType);
        }
        String[] type = pType.split(":");
        switch (ColumnType.valueOf(type[0])) {
            case BOOLEAN:
                return pRow.getBoolean(pColumn);
            case INTEGER:
                return pRow.getLong(pColumn);
            case DATE:
                return new Date(pRow.getLong(pColumn));
            case LINK:
                return mTables.get(type[1]).rows.get(pRow.getInt(pColumn));
            case LINK_LIST:
                ArrayList<Table.Row> list = new ArrayList<>();
                JSONArray indexes = pRow.getJSONArray(pColumn);
                for (int numIndex = 0; numIndex < indexes.length(); numIndex++) {
                    list.add(mTables.get(type[1]).rows.get(indexes.getInt(numIndex)));
                }
                return list;
            default:
                return pRow.getString(pColumn);
        }
    }

    private void save() {
        IdentityHashMap<Table.Row, Integer> indexes = new IdentityHashMap<>();
        for (Table table : mTables.values()) {
            for (int numRow = 0; numRow < table.rows.size(); numRow++) {
                indexes.put(table.rows.get(numRow), numRow);
            }
        }
        try {
            JSONObject classes = new JSONObject();
            for (Map.Entry<String, Table> table : mTables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (Table.Row row : table.getValue().rows) {
                    JSONObject values = new JSONObject();
                    for (String column : table.getValue().columns.keySet()) {
                        values.put(column, toFileValue(row.values.get(column), indexes));
                    }
                    rows.put(values);
                }
                classes.put(table.getKey(), new JSONObject()
                        .put("columns", new JSONObject(table.getValue().columns))
                        .put("primaryKey", table.getValue().primaryKey == null ? JSONObject.NULL : table.getValue().primaryKey)
                        .put("rows", rows));
            }
            String text = new JSONObject().put("version", mVersion).put("classes", classes).toString(1);
            File file = new File(mPath);
            File temporary = new File(mPath + ".tmp");
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(temporary.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            mFileModified = file.lastModified();
            mFileLength = file.length();
        } catch (IOException | JSONException e) {
            throw new RealmException("Cannot write " + mPath + ": " + e);
        }
    }

    private static Object toFileValue(Object pValue, IdentityHashMap<Table.Row, Integer> pIndexes) {
        if (pValue == null) {
            return JSONObject.NULL;
        }
        if (pValue instanceof Table.Row) {
            return pIndexes.get(pValue);
        }
        if (pValue instanceof List) {
            JSONArray array = new JSONArray();
            for (Object row : (List<?>) pValue) {
                array.put(pIndexes.get(row));
            }
            return array;
        }
        if (pValue instanceof Date) {
            return ((Date) pValue).getTime();
        }
        return pValue;
    }
}
