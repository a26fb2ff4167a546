/*
 * Marks the Spring Boot application class, which triggers component scanning and
 * auto-configuration.
 */
package dev.symelor.couchbaseTransactions

import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class CouchbaseTransactionsApplication
