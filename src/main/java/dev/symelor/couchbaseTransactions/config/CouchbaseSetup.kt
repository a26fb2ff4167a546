/*
 * Supplies Couchbase connection details, the bucket and query behaviour to Spring Data Couchbase's
 * base configuration. It also turns on Couchbase repositories and annotation-driven transaction
 * management for the application context.
 */
package dev.symelor.couchbaseTransactions.config

import com.couchbase.client.java.query.QueryScanConsistency
import org.springframework.context.annotation.Configuration
import org.springframework.data.couchbase.config.AbstractCouchbaseConfiguration
import org.springframework.data.couchbase.repository.config.EnableCouchbaseRepositories
import org.springframework.transaction.annotation.EnableTransactionManagement

@Configuration
@EnableCouchbaseRepositories(basePackages = ["dev.symelor.couchbaseTransactions.persistance.repository"])
@EnableTransactionManagement
class CouchbaseSetup : AbstractCouchbaseConfiguration() {

    override fun getConnectionString(): String = "couchbase://localhost:11210"

    override fun getUserName(): String = "metrics-streamer"

    override fun getPassword(): String = "PASSWORD_PLACEHOLDER"

    override fun getBucketName(): String = "test"

    /**
     * REQUEST_PLUS makes each query wait until the index has caught up with every earlier
     * mutation, so a read right after a write sees it, at the cost of extra latency.
     */
    override fun getDefaultConsistency(): QueryScanConsistency {
        return QueryScanConsistency.REQUEST_PLUS
    }

    /**
     * Lets Spring Data Couchbase create annotation-declared indexes at startup.
     */
    override fun autoIndexCreation() = true

}
