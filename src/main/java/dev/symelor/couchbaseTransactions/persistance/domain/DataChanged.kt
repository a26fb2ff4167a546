/*
 * Event carrying one property's old and new values for a record.
 */
package dev.symelor.couchbaseTransactions.persistance.domain

data class DataChanged(
    val id: String,
    val propertyName: String,
    val oldValue: Any,
    val newValue: Any
) : DataEvent()
