/*
 * Logs each record event at warn level after the surrounding transaction commits. Overloads on
 * parameter type route each event class to its own handler.
 */
package dev.symelor.couchbaseTransactions.persistance.domain

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import org.springframework.transaction.event.TransactionalEventListener

@Component
class EventHandler {

  val logger: Logger = LoggerFactory.getLogger(EventHandler::class.java)

  /**
   * The default phase is after commit, and an event published with no active transaction is not
   * delivered.
   */
  @TransactionalEventListener
  fun handle(event: DataChanged) {
    logger.warn("DataChanged: ${event.propertyName}=${event.newValue} (old: ${event.oldValue})")
  }

  @TransactionalEventListener
  fun handle(event: DataCreated) {
    logger.warn("DataCreated: ${event.id}")
  }

}
