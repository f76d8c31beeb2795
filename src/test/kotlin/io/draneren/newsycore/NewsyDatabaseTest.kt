/*
 * Checks the item and key-value stores end to end against an in-memory SQLite database. Each test
 * instance opens a driver, builds the database over it and creates both tables. One helper inserts
 * a row by passing every column of a row object to insertItem. Another counts the change
 * notifications a query receives. The tests cover reading back all columns, replacement of rows
 * with the same key, fresh ids for null, which queries each write notifies, committed and
 * rolled-back transactions, and the toString layout of the row types.
 */
package io.draneren.newsycore

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver
import meldazo.ItemTable
import meldazo.KeyValueTable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NewsyDatabaseTest {
  private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
  private val database = NewsyDatabase(driver)
  /**
   * The tables are created while the test instance is built, and JUnit builds a new instance for
   * each test, so each test starts with an empty in-memory database.
   */
  private val queries = database.itemQueries.apply {
    createItemTable()
    createKeyValueTable()
  }

  // Every column holds a value no other column holds, so a swapped or shifted one shows.
  private val poll = ItemTable(7, 1, "poll", "dang", 1000, "body", 2, 3, 4, "[8,9]",
    "https://example.com", 5, "title", "[10]", 6, 2000)

  /**
   * The id defaults to the row's own id, so a test can pass null to let SQLite choose one. Every
   * other column comes from the row in table order.
   */
  private fun insert(item: ItemTable, id: Long? = item.id) = with(item) {
    queries.insertItem(id, isDeleted, itemType, by, time, text, isDead, parentItemId, poll, kids,
      urlString, score, title, parts, descendants, lastRefreshTime)
  }

  private fun changes(query: Query<*>): IntArray {
    // A one-element array holds the counter, so the listener can increment it and the caller sees
    // later notifications through the returned array.
    val count = intArrayOf(0)
    query.addListener(object : Query.Listener {
      override fun queryResultsChanged() {
        count[0]++
      }
    })
    return count
  }

  /**
   * Closing the driver after each test discards that test's in-memory database.
   */
  @After fun close() = driver.close()

  /**
   * Running both create statements again while rows are present must leave those rows untouched.
   */
  @Test fun createTablesAgainKeepsRows() {
    insert(poll)
    queries.insertKeyValue("theme", "dark")
    queries.createItemTable()
    queries.createKeyValueTable()
    assertEquals(poll, queries.queryItemWithId(7).executeAsOne())
    assertEquals("dark", queries.queryValueForKey("theme").executeAsOne())
  }

  @Test fun storedItemReadsBackEveryColumn() {
    insert(poll)
    assertEquals(poll, queries.queryItemWithId(7).executeAsOne())
    assertNull(queries.queryItemWithId(8).executeAsOneOrNull())
  }

  /**
   * The mapper overload receives the sixteen columns in table order, with integer columns as Long.
   */
  @Test fun callersMapperGetsColumnsInTableOrder() {
    insert(poll)
    val row = queries.queryItemWithId(7) { id, isDeleted, itemType, by, time, text, isDead,
        parentItemId, poll, kids, urlString, score, title, parts, descendants, lastRefreshTime ->
      listOf(id, isDeleted, itemType, by, time, text, isDead, parentItemId, poll, kids, urlString,
        score, title, parts, descendants, lastRefreshTime)
    }.executeAsOne()
    assertEquals(listOf<Any?>(7L, 1L, "poll", "dang", 1000L, "body", 2L, 3L, 4L, "[8,9]",
      "https://example.com", 5L, "title", "[10]", 6L, 2000L), row)
  }

  /**
   * With row 7 stored, a null id gets rowid 8. Writing id 7 again overwrites every column, nulls
   * included, rather than merging the two rows.
   */
  @Test fun nullIdTakesFreshRowidAndStoredIdIsReplacedWhole() {
    insert(poll)
    val comment = ItemTable(8, 0, "comment", null, 3000, null, 0, null, null, null, null, null,
      null, null, null, null)
    insert(comment, id = null)
    assertEquals(comment, queries.queryItemWithId(8).executeAsOne())

    insert(comment.copy(id = 7))
    assertEquals(comment.copy(id = 7), queries.queryItemWithId(7).executeAsOne())
  }

  @Test fun settingIsOverwrittenAndUnknownKeyGivesNoRow() {
    queries.insertKeyValue("theme", "dark")
    queries.insertKeyValue("theme", "light")
    assertEquals("light", queries.queryValueForKey("theme").executeAsOne())
    assertNull(queries.queryValueForKey("font").executeAsOneOrNull())
  }

  /**
   * The key-value write notifies only the value query, giving (0, 1). The item write then notifies
   * only the item query, giving (1, 1), even though row 7 did not exist when its listener was
   * added.
   */
  @Test fun eachWriteTellsOnlyItsOwnLiveQueries() {
    val itemChanges = changes(queries.queryItemWithId(7))
    val valueChanges = changes(queries.queryValueForKey("theme"))
    queries.insertKeyValue("theme", "dark")
    assertEquals(listOf(0, 1), listOf(itemChanges[0], valueChanges[0]))
    insert(poll)
    assertEquals(listOf(1, 1), listOf(itemChanges[0], valueChanges[0]))
  }

  /**
   * After the rollback neither the row nor a notification remains. The committed transaction that
   * follows stores the value and notifies once.
   */
  @Test fun rolledBackTransactionStoresNothingAndTellsNoOne() {
    val valueChanges = changes(queries.queryValueForKey("theme"))
    database.transaction {
      queries.insertKeyValue("theme", "dark")
      rollback()
    }
    assertNull(queries.queryValueForKey("theme").executeAsOneOrNull())
    assertEquals(0, valueChanges[0])

    database.transaction { queries.insertKeyValue("theme", "dark") }
    assertEquals("dark", queries.queryValueForKey("theme").executeAsOne())
    assertEquals(1, valueChanges[0])
  }

  /**
   * toString puts the type name and an opening bracket first, then each field on its own line
   * indented two spaces, then a closing bracket.
   */
  @Test fun rowsPrintOneFieldALine() {
    assertEquals("KeyValueTable [\n  key: theme\n  value: dark\n]",
      KeyValueTable("theme", "dark").toString())
    assertEquals("ItemTable [\n  id: 7\n  isDeleted: 1\n  itemType: poll\n  by: dang\n" +
      "  time: 1000\n  text: body\n  isDead: 2\n  parentItemId: 3\n  poll: 4\n  kids: [8,9]\n" +
      "  urlString: https://example.com\n  score: 5\n  title: title\n  parts: [10]\n" +
      "  descendants: 6\n  lastRefreshTime: 2000\n]", poll.toString())
  }
}
