/*
 * Creates a Data record in a Spring-managed transaction and returns its id. The id comes from the
 * repository first, then the record is built, marked as created and saved.
 */
package dev.symelor.couchbaseTransactions.persistance.service

import dev.symelor.couchbaseTransactions.persistance.command.CreateData
import dev.symelor.couchbaseTransactions.persistance.domain.Data
import dev.symelor.couchbaseTransactions.persistance.repository.DataRepository
import dev.symelor.couchbaseTransactions.persistance.repository.nextIdentity
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.support.TransactionSynchronizationManager

@Service
class DataService(private val dataRepository: DataRepository) {

    /**
     * By Spring's default, the transaction commits on normal return and rolls back on an unchecked
     * exception.
     */
    @Transactional
    fun createData(command: CreateData): String {
        // Prints whether synchronization and an actual transaction are active
        println(TransactionSynchronizationManager.isSynchronizationActive())
        println(TransactionSynchronizationManager.isActualTransactionActive())
        // Prints true only when both checks above are true.
        println(TransactionSynchronizationManager.isSynchronizationActive() && TransactionSynchronizationManager.isActualTransactionActive())

        val id = dataRepository.nextIdentity()

        val data = Data(id = id, name = command.name).also { it.markAsCreated() }

        dataRepository.save(data)
        // Returns the id generated before saving, not a value read back from save.
        return id
    }
}
