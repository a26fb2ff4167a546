/*
 * Marks the Spring Boot application class, which triggers component scanning and
 * auto-configuration.
 */
package dev.symelor.couchbaseTransactions

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class CouchbaseTransactionsApplication

fun main(args: Array<String>) {
    runApplication<CouchbaseTransactionsApplication>(*args)
}
