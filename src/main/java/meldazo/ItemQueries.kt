/*
 * Declares the database operations for two tables: an item table keyed by a numeric id, and a
 * string key-value table. The read methods return SQLDelight Query objects, which run when a
 * caller executes them. The write and table-creation methods run directly. Because the interface
 * extends Transacter, callers can group several inserts into one transaction.
 */
package meldazo

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface ItemQueries : Transacter {
  fun queryItemWithId(id: Long): Query<ItemTable>

  /**
   * The mapper receives each column as its own argument, in the same order and with the same types
   * as the ItemTable constructor, so the constructor reference can serve as the mapper.
   */
  fun <T : Any> queryItemWithId(id: Long, mapper: (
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
  ) -> T): Query<T>

  fun queryValueForKey(key: String): Query<String>

  fun insertItem(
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
  )

  fun insertKeyValue(key: String, value: String)

  fun createItemTable()

  fun createKeyValueTable()
}
