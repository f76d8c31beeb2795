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
    driver.execute(-1197289964, """INSERT OR REPLACE INTO KeyValueTable(key, value) VALUES (?,?)""", 2) {
          bindString(0, key)
          bindString(1, value)
        }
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
    driver.execute(2038125525, """
        |INSERT OR REPLACE INTO itemTable(id, isDeleted, itemType, by, time, text, isDead, parentItemId, poll, kids, urlString, score, title, parts, descendants, lastRefreshTime)
        |VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
        """.trimMargin(), 16) {
          // A null id binds NULL into an INTEGER PRIMARY KEY column, which SQLite fills with a
          // fresh rowid.
          bindLong(0, id)
          bindLong(1, isDeleted)
          bindString(2, itemType)
          bindString(3, by)
          bindLong(4, time)
          bindString(5, text)
          bindLong(6, isDead)
          bindLong(7, parentItemId)
          bindLong(8, poll)
          bindString(9, kids)
          bindString(10, urlString)
          bindLong(11, score)
          bindString(12, title)
          bindString(13, parts)
          bindLong(14, descendants)
          bindLong(15, lastRefreshTime)
        }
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
    override fun execute(): SqlCursor = driver.executeQuery(2055770984, """SELECT value FROM KeyValueTable WHERE key = ?""", 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Item.sq:queryValueForKey"
  }

  private inner class QueryItemWithIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(queryItemWithId, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(12368787, """SELECT * FROM itemTable WHERE id = ?""", 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Item.sq:queryItemWithId"
  }
}
