/*
 * Defines the database entry point, a transacter that exposes the item queries. Its schema and its
 * instances for a given driver come from the schema and newInstance extensions on its class.
 */
package io.draneren.newsycore

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import io.draneren.newsycore.newsycore.newInstance
import io.draneren.newsycore.newsycore.schema
import meldazo.ItemQueries

interface NewsyDatabase : Transacter {
  val itemQueries: ItemQueries

  companion object {
    val Schema: SqlDriver.Schema
      get() = NewsyDatabase::class.schema

    operator fun invoke(driver: SqlDriver): NewsyDatabase = NewsyDatabase::class.newInstance(driver)
  }
}
