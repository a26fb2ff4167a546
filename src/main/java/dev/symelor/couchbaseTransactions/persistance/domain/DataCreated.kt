/*
 * Event noting that the record with this id was created.
 */
package dev.symelor.couchbaseTransactions.persistance.domain

data class DataCreated(
    val id:  String
) : DataEvent()
