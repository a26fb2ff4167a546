/*
 * Declares the Spring Data Couchbase repository for records keyed by string id, with CRUD methods
 * supplied by the framework at runtime. It also adds an id generator to the record repository type
 * that ignores the repository and returns a fresh random UUID string on each call.
 */
package dev.symelor.couchbaseTransactions.persistance.repository

import dev.symelor.couchbaseTransactions.persistance.domain.Data
import java.util.UUID
import org.springframework.data.couchbase.repository.CouchbaseRepository
import org.springframework.stereotype.Repository

@Repository
interface DataRepository : CouchbaseRepository<Data, String> {
}

fun CouchbaseRepository<Data, String>.nextIdentity(): String {
    // Uniqueness rests on randomness alone; the database is never checked.
    return UUID.randomUUID().toString()
}
