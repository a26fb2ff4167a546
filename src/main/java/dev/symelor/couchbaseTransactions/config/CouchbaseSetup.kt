/*
 * Supplies Couchbase connection details, the bucket and query behaviour to Spring Data Couchbase's
 * base configuration. It also turns on Couchbase repositories and annotation-driven transaction
 * management for the application context.
 */
package dev.symelor.couchbaseTransactions.config

import com.couchbase.client.java.query.QueryScanConsistency
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.data.couchbase.CouchbaseClientFactory
import org.springframework.data.couchbase.config.AbstractCouchbaseConfiguration
import org.springframework.data.couchbase.repository.config.EnableCouchbaseRepositories
import org.springframework.data.couchbase.transaction.CouchbaseCallbackTransactionManager
import org.springframework.transaction.TransactionDefinition
import org.springframework.transaction.annotation.EnableTransactionManagement
import org.springframework.transaction.support.TransactionCallback
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager
import org.springframework.transaction.support.TransactionSynchronizationUtils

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

    /**
     * The callback transaction manager keeps no Spring transaction synchronization, and runs each
     * attempt on a thread of its own, so listeners bound to a commit would never run. This one
     * opens synchronization for each attempt and hands the last attempt's listeners the outcome.
     */
    @Bean
    @Primary
    fun synchronizingTransactionManager(clientFactory: CouchbaseClientFactory) =
        object : CouchbaseCallbackTransactionManager(clientFactory) {
            override fun <T> execute(definition: TransactionDefinition?, callback: TransactionCallback<T>): T? {
                if (TransactionSynchronizationManager.isSynchronizationActive()) {
                    return super.execute(definition, callback)
                }
                var synchronizations = emptyList<TransactionSynchronization>()
                var status = TransactionSynchronization.STATUS_ROLLED_BACK
                try {
                    return super.execute(definition) { transaction ->
                        TransactionSynchronizationManager.initSynchronization()
                        TransactionSynchronizationManager.setActualTransactionActive(true)
                        try {
                            callback.doInTransaction(transaction)
                        } finally {
                            synchronizations = TransactionSynchronizationManager.getSynchronizations()
                            TransactionSynchronizationManager.clear()
                        }
                    }.also { status = TransactionSynchronization.STATUS_COMMITTED }
                } finally {
                    TransactionSynchronizationUtils.invokeAfterCompletion(synchronizations, status)
                }
            }
        }

}
