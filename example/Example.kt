package io.draneren.newsycore

import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver

/**
 * Opens the store on the SQLite file named by the first argument (in memory when none), stores a
 * story and a comment to it, a setting, and prints what reads back.
 */
fun main(args: Array<String>) {
  val driver = JdbcSqliteDriver(if (args.isEmpty()) JdbcSqliteDriver.IN_MEMORY else "jdbc:sqlite:${args[0]}")
  val queries = NewsyDatabase(driver).itemQueries
  // The tables must exist before the first insert. IF NOT EXISTS lets a saved file be opened
  // again.
  queries.createItemTable()
  queries.createKeyValueTable()

  // Stored as seconds, not milliseconds.
  val now = System.currentTimeMillis() / 1000
  queries.insertItem(1, 0, "story", "pg", now, null, 0, null, null, null,
    "https://example.com/story", 42, "A story", null, 1, now)
  // A null id lets SQLite pick the rowid. parentItemId 1 points at the story above.
  queries.insertItem(null, 0, "comment", "jl", now, "A comment", 0, 1, null, null,
    null, null, null, null, null, now)
  println(queries.queryItemWithId(1).executeAsOne())

  queries.insertKeyValue("theme", "dark")
  println("theme: " + queries.queryValueForKey("theme").executeAsOne())
  driver.close()
}
