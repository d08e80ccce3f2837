/*
 * A singleton OrmLite open helper bound to the application context. On first creation it makes
 * every table in TABLES and inserts the "all" group. DAOs are fetched the first time they are
 * asked for and cached per model class. Listener lists are also kept per model class, in
 * CopyOnWriteArrayLists. notifyChange reads the list under the lock, then runs the callbacks
 * inline when already on the main thread, or posts them there from any other thread.
 */
package com.obvavel.lab.notistory.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obvavel.lab.notistory.R;
import com.obvavel.lab.notistory.database.model.ChatItem;
import com.obvavel.lab.notistory.database.model.GroupAppItem;
import com.obvavel.lab.notistory.database.model.GroupItem;
import com.obvavel.lab.notistory.database.model.KeywordItem;
import com.obvavel.lab.notistory.database.model.NotiItem;
import com.obvavel.lab.notistory.database.model.NotiItemHeader;
import com.obvavel.lab.notistory.database.model.RecentSearchItem;
import com.obvavel.lab.notistory.listener.IndexedCallback;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one database. Change listeners are kept per model class and told of each change
 * (type code, changed object) on the main thread.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "notistory.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Tables are created in this order in onCreate.
     */
    private static final Class<?>[] TABLES = {NotiItem.class, NotiItemHeader.class, ChatItem.class,
            GroupItem.class, GroupAppItem.class, KeywordItem.class, RecentSearchItem.class};

    private static DBHelper instance;

    private final Context context;
    private final Map<Class<?>, Dao<?, Integer>> daos = new HashMap<>();
    private final Map<Class<?>, List<IndexedCallback>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from retaining an Activity.
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
            // The "all" group always heads the group list.
            GroupItem all = new GroupItem();
            // The name is read from resources once, when the database is first created, and is
            // stored as that text.
            all.setName(context.getString(R.string.group_all));
            all.setOrder(0);
            getGroupDao().create(all);
        } catch (SQLException e) {
            // onCreate cannot throw a checked SQLException, so the error is wrapped and creation
            // fails.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> Dao<T, Integer> dao(Class<T> type) {
        Dao<T, Integer> dao = (Dao<T, Integer>) daos.get(type);
        if (dao == null) {
            try {
                dao = getDao(type);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            daos.put(type, dao);
        }
        return dao;
    }

    public Dao<NotiItem, Integer> getNotiDao() {
        return dao(NotiItem.class);
    }

    public Dao<NotiItemHeader, Integer> getHeaderDao() {
        return dao(NotiItemHeader.class);
    }

    public Dao<ChatItem, Integer> getChatDao() {
        return dao(ChatItem.class);
    }

    public Dao<GroupItem, Integer> getGroupDao() {
        return dao(GroupItem.class);
    }

    public Dao<GroupAppItem, Integer> getGroupAppDao() {
        return dao(GroupAppItem.class);
    }

    public Dao<KeywordItem, Integer> getKeywordDao() {
        return dao(KeywordItem.class);
    }

    public Dao<RecentSearchItem, Integer> getRecentSearchDao() {
        return dao(RecentSearchItem.class);
    }

    public synchronized void addChangeListener(Class<?> type, IndexedCallback listener) {
        List<IndexedCallback> list = listeners.get(type);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(type, list);
        }
        // Registering the same listener twice for a class has no effect.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeChangeListener(Class<?> type, IndexedCallback listener) {
        List<IndexedCallback> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void notifyChange(Class<?> type, final int changeType, final Object obj) {
        final List<IndexedCallback> list;
        synchronized (this) {
            // Only the lookup is locked. Iteration happens outside the lock over the copy-on-write
            // list, so listeners added or removed during delivery do not affect a loop that has
            // already started.
            list = listeners.get(type);
        }
        // A class that never had a listener gets nothing delivered.
        if (list == null) return;
        Runnable deliver = () -> {
            for (IndexedCallback listener : list) {
                listener.onItem(changeType, obj);
            }
        };
        // On the main thread, callbacks have finished before notifyChange returns. From other
        // threads they run later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            mainHandler.post(deliver);
        }
    }
}
