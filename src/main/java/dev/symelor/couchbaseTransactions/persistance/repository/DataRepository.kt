/*
 * Declares the Spring Data Couchbase repository for records keyed by string id, with CRUD methods
 * supplied by the framework at runtime.
 */
package dev.symelor.couchbaseTransactions.persistance.repository

import dev.symelor.couchbaseTransactions.persistance.domain.Data
import org.springframework.data.couchbase.repository.CouchbaseRepository
import org.springframework.stereotype.Repository

@Repository
interface DataRepository : CouchbaseRepository<Data, String> {
}
