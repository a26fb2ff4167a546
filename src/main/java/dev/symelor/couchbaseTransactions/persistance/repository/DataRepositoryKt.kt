/*
 * Adds an id generator to the record repository type that ignores the repository and returns a
 * fresh random UUID string on each call.
 */
@file:JvmName("DataRepositoryKt")

package dev.symelor.couchbaseTransactions.persistance.repository

import dev.symelor.couchbaseTransactions.persistance.domain.Data
import java.util.UUID
import org.springframework.data.couchbase.repository.CouchbaseRepository

fun CouchbaseRepository<Data, String>.nextIdentity(): String {
    // Uniqueness rests on randomness alone; the database is never checked.
    return UUID.randomUUID().toString()
}
