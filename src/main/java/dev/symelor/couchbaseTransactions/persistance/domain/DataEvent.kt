/*
 * Sealed base that restricts record event types to subclasses in this package and module.
 */
package dev.symelor.couchbaseTransactions.persistance.domain

sealed class DataEvent
