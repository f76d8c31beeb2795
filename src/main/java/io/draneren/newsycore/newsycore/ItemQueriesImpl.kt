package io.draneren.newsycore.newsycore

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import meldazo.ItemQueries
import meldazo.ItemTable

@Suppress("EXPERIMENTAL_API_USAGE")
internal class ItemQueriesImpl(
    private val database: NewsyDatabaseImpl,
    private val driver: SqlDriver
) : TransacterImpl(driver), ItemQueries {
  /**
   * Listener lists are copy-on-write so notifyQueries can iterate them while queries register or
   * unregister.
   *
   * Live queries built by queryValueForKey register here; insertKeyValue notifies exactly this
   * list, so a new query reading KeyValueTable must be added to it or it will not refresh after a
   * write.
   */
  internal val queryValueForKey: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Listener list for queryItemWithId; insertItem notifies only this list, so other queries over
   * itemTable would stay stale after an insert.
   */
  internal val queryItemWithId: MutableList<Query<*>> = copyOnWriteList()

  /**
   * getString(0) is non-null because the value column is declared NOT NULL; an absent key yields
   * no row rather than a null.
   */
  public override fun queryValueForKey(key: String): Query<String> = QueryValueForKeyQuery(key) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Cursor columns follow the CREATE TABLE order because the query uses SELECT *, so adding or
   * reordering a column shifts every index below.
   *
   * Mapper parameters follow the itemTable column order, because SELECT * returns columns by
   * position. Non-null casts (!!) are used only for NOT NULL columns, so a schema change must
   * update both places.
   */
  public override fun <T : Any> queryItemWithId(id: Long, mapper: (
      id: Long,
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
  ) -> T): Query<T> = QueryItemWithIdQuery(id) { cursor ->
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

  // Adapts the positional mapper into an ItemTable row. The argument order must stay aligned
  // with the ItemTable constructor.
  public override fun queryItemWithId(id: Long): Query<ItemTable> = queryItemWithId(id) {
      id_, isDeleted, itemType, by_, time, text, isDead, parentItemId, poll, kids, urlString, score, title, parts, descendants, lastRefreshTime ->
    ItemTable(
      id_,
      isDeleted,
      itemType,
      by_,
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

  public override fun insertKeyValue(key: String, value: String) {
    // OR REPLACE makes a second write for the same key overwrite the first instead of failing on
    // the primary key.
    // INSERT OR REPLACE makes this an upsert on the primary key. A second value for an
    // existing key overwrites the first.
    driver.execute(-1197289964, """INSERT OR REPLACE INTO KeyValueTable(key, value) VALUES (?,?)""", 2) {
          bindString(1, key)
          bindString(2, value)
        }
        // Re-runs only the live queryValueForKey queries. It must follow the execute so listeners
        // read the new value.
        .also { notifyQueries(-1197289964) { database.itemQueries.queryValueForKey } }
  }

  public override fun insertItem(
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
    // The identifier passed to execute and to notifyQueries must match, since it keys the driver's
    // statement cache and the notification.
    // The sixteen placeholders are bound by 1-based index below, in the same order as the
    // column list.
    driver.execute(2038125525, """
        |INSERT OR REPLACE INTO itemTable(id, isDeleted, itemType, by, time, text, isDead, parentItemId, poll, kids, urlString, score, title, parts, descendants, lastRefreshTime)
        |VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
        """.trimMargin(), 16) {
          // A null id binds NULL into an INTEGER PRIMARY KEY column, which SQLite fills with a
          // fresh rowid.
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
        .also { notifyQueries(2038125525) { database.itemQueries.queryItemWithId } }
  }

  /**
   * IF NOT EXISTS lets these create calls run on every start without erroring on an existing
   * table.
   */
  public override fun createKeyValueTable() {
    driver.execute(-766783305, """
    |CREATE TABLE IF NOT EXISTS KeyValueTable (
    |key TEXT NOT NULL PRIMARY KEY,
    |value TEXT NOT NULL
    |)
    """.trimMargin(), 0)
  }

  public override fun createItemTable() {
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
    |)
    """.trimMargin(), 0)
  }

  private inner class QueryValueForKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(queryValueForKey, mapper) {
    /**
     * Binding the key as a parameter keeps it out of the SQL text, so any string is matched
     * literally.
     */
    // The integer passed here identifies the statement in the driver's cache. Each
    // distinct SQL string uses its own identifier.
    override fun execute(): SqlCursor = driver.executeQuery(2055770984, """SELECT value FROM KeyValueTable WHERE key = ?""", 1) {
      bindString(1, key)
    }

    override fun toString(): String = "Item.sq:queryValueForKey"
  }

  private inner class QueryItemWithIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(queryItemWithId, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(12368787, """SELECT * FROM itemTable WHERE id = ?""", 1) {
      bindLong(1, id)
    }

    override fun toString(): String = "Item.sq:queryItemWithId"
  }
}
