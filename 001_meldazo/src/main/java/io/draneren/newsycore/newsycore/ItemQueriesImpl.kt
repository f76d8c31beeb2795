package io.draneren.newsycore.newsycore

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import meldazo.ItemQueries
import meldazo.ItemTable

internal class ItemQueriesImpl(private val database: NewsyDatabaseImpl, private val driver: SqlDriver)
        : TransacterImpl(driver), ItemQueries {
    /**
     * Listener lists are copy-on-write so notifyQueries can iterate them while queries register or
     * unregister.
     */
    internal val queryValueForKey: MutableList<Query<*>> = copyOnWriteList()

    override fun queryValueForKey(key: String): Query<String> {
        return QueryValueForKeyQuery(key) { cursor ->
            cursor.getString(0)!!
        }
    }

    private inner class QueryValueForKeyQuery<out T>(
        val key: String,
        mapper: (SqlCursor) -> T
    ) : Query<T>(queryValueForKey, mapper) {
        override fun execute(): SqlCursor {
            // The integer passed here identifies the statement in the driver's cache. Each
            // distinct SQL string uses its own identifier.
            return driver.executeQuery(2055770984, """
          |SELECT value FROM KeyValueTable WHERE key = ?
          """.trimMargin(), 1) {
                bindString(1, key)
            }
        }

        override fun toString(): String = "Item.sq:queryValueForKey"
    }

    internal val queryItemWithId: MutableList<Query<*>> = copyOnWriteList()

    /**
     * Mapper parameters follow the itemTable column order, because SELECT * returns columns by
     * position. Non-null casts (!!) are used only for NOT NULL columns, so a schema change must
     * update both places.
     */
    override fun <T> queryItemWithId(id: Long, mapper: (Long, Long, String, String?, Long, String?, Long, Long?, Long?, String?, String?, Long?, String?, String?, Long?, Long?) -> T): Query<T> {
        return QueryItemWithIdQuery(id) { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3),
                cursor.getLong(4)!!,
                cursor.getString(5),
                cursor.getLong(6)!!,
                cursor.getLong(7),
                cursor.getLong(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getLong(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getLong(14),
                cursor.getLong(15)
            )
        }
    }

    override fun queryItemWithId(id: Long): Query<ItemTable> {
        // Adapts the positional mapper into an ItemTable row. The argument order must stay aligned
        // with the ItemTable constructor.
        return queryItemWithId(id) { id_, isDeleted, itemType, by, time, text, isDead, parentItemId, poll, kids, urlString, score, title, parts, descendants, lastRefreshTime ->
            ItemTable(
                id_,
                isDeleted,
                itemType,
                by,
                time,
                text,
                isDead,
                parentItemId,
                poll,
                kids,
                urlString,
                score,
                title,
                parts,
                descendants,
                lastRefreshTime
            )
        }
    }

    private inner class QueryItemWithIdQuery<out T>(
        val id: Long,
        mapper: (SqlCursor) -> T
    ) : Query<T>(queryItemWithId, mapper) {
        override fun execute(): SqlCursor {
            return driver.executeQuery(12368787, """
          |SELECT * FROM itemTable WHERE id = ?
          """.trimMargin(), 1) {
                bindLong(1, id)
            }
        }

        override fun toString(): String = "Item.sq:queryItemWithId"
    }

    override fun insertKeyValue(key: String, value: String) {
        // INSERT OR REPLACE makes this an upsert on the primary key. A second value for an
        // existing key overwrites the first.
        driver.execute (-1197289964, """
          |INSERT OR REPLACE INTO KeyValueTable(key, value) VALUES (?,?)
          """.trimMargin(), 2) {
            bindString(1, key)
            bindString(2, value)
        }
        // Re-runs only the live queryValueForKey queries. It must follow the execute so listeners
        // read the new value.
        notifyQueries(-1197289964, { database.itemQueries.queryValueForKey })
    }

    override fun insertItem(
        id: Long?,
        isDeleted: Long,
        itemType: String,
        by: String?,
        time: Long,
        text: String?,
        isDead: Long,
        parentItemId: Long?,
        poll: Long?,
        kids: String?,
        urlString: String?,
        score: Long?,
        title: String?,
        parts: String?,
        descendants: Long?,
        lastRefreshTime: Long?
    ) {
        // The sixteen placeholders are bound by 1-based index below, in the same order as the
        // column list.
        driver.execute (2038125525, """INSERT OR REPLACE INTO itemTable(id, isDeleted, itemType, by, time, text, isDead, parentItemId, poll, kids, urlString, score, title, parts, descendants, lastRefreshTime)
                                      |VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""".trimMargin(), 16) {
            // id is nullable. With INSERT OR REPLACE on an INTEGER PRIMARY KEY, a null id lets
            // SQLite assign the rowid. A matching id replaces the whole existing row.
            bindLong(1, id)
            bindLong(2, isDeleted)
            bindString(3, itemType)
            bindString(4, by)
            bindLong(5, time)
            bindString(6, text)
            bindLong(7, isDead)
            bindLong(8, parentItemId)
            bindLong(9, poll)
            bindString(10, kids)
            bindString(11, urlString)
            bindLong(12, score)
            bindString(13, title)
            bindString(14, parts)
            bindLong(15, descendants)
            bindLong(16, lastRefreshTime)
        }
        // Only queries registered in queryItemWithId are re-run after an item write.
        // queryValueForKey listeners are not notified.
        notifyQueries(2038125525, { database.itemQueries.queryItemWithId })
    }

    override fun createKeyValueTable() {
        driver.execute(-766783305, """CREATE TABLE IF NOT EXISTS KeyValueTable (
          |key TEXT NOT NULL PRIMARY KEY,
          |value TEXT NOT NULL
          |)""".trimMargin(), 0)
    }

    override fun createItemTable() {
        // IF NOT EXISTS lets this run on every start without failing on an existing table.
        driver.execute(1774424598, """
          |CREATE TABLE IF NOT EXISTS itemTable (
          |  id INTEGER NOT NULL PRIMARY KEY,
          |  isDeleted INTEGER NOT NULL,
          |  itemType TEXT NOT NULL,
          |  by TEXT,
          |  time INTEGER NOT NULL,
          |  text TEXT,
          |  isDead INTEGER NOT NULL,
          |  parentItemId INTEGER,
          |  poll INTEGER,
          |  kids TEXT,
          |  urlString TEXT,
          |  score INTEGER,
          |  title TEXT,
          |  parts TEXT,
          |  descendants INTEGER,
          |  lastRefreshTime INTEGER
          |)""".trimMargin(), 0)
    }
}
