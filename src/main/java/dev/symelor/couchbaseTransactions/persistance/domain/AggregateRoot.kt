/*
 * Gives entities an in-memory list of pending domain events that Spring Data collects when a
 * repository saves the entity, publishes, and then empties.
 */
package dev.symelor.couchbaseTransactions.persistance.domain

import java.util.Collections
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.AfterDomainEventPublication
import org.springframework.data.domain.DomainEvents

abstract class AggregateRoot<EventType> {

    /**
     * Kept out of the stored document, so events are never persisted and are lost if the instance
     * is dropped before a save.
     */
    @Transient
    private val domainEvents = ArrayList<EventType>()

    @DomainEvents
    fun domainEvents(): Collection<EventType> {
        // A read-only view stops callers from altering the queue; only registerEvent and
        // clearDomainEvents change it.
        return Collections.unmodifiableList(domainEvents)
    }

    protected fun registerEvent(event: EventType): EventType {
        domainEvents.add(event)
        return event
    }

    /**
     * Runs after publication; without it the same events would be published again on the next
     * save.
     */
    @AfterDomainEventPublication
    protected fun clearDomainEvents() {
        domainEvents.clear()
    }

}
