/*
 * Command carrying the name of a record to create.
 */
package dev.symelor.couchbaseTransactions.persistance.command

data class CreateData(
    val name: String
)
