/*
 * Connects the NewsyDatabase type to its SQLDelight implementation: extensions on its KClass
 * return the shared Schema or build a database over a driver.
 */
package io.draneren.newsycore.newsycore

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

import io.draneren.newsycore.NewsyDatabase

import kotlin.reflect.KClass

/**
 * Every call returns the same Schema singleton.
 */
internal val KClass<NewsyDatabase>.schema: SqlDriver.Schema
    get() = NewsyDatabaseImpl.Schema

/**
 * Each call builds a fresh NewsyDatabaseImpl bound to the given driver.
 */
internal fun KClass<NewsyDatabase>.newInstance(driver: SqlDriver): NewsyDatabase = NewsyDatabaseImpl(driver)

internal class NewsyDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), NewsyDatabase {
    // The item queries are handed this transacter and the same driver.
    override val itemQueries: ItemQueriesImpl = ItemQueriesImpl(this, driver)

    object Schema : SqlDriver.Schema {
        // The schema reports version 1.
        override val version: Int
            get() = 1

        // Tables are created through createKeyValueTable/createItemTable instead.
        override fun create(driver: SqlDriver) {
        }

        override fun migrate(
            driver: SqlDriver,
            oldVersion: Int,
            newVersion: Int
        ) {

        }
    }
}
