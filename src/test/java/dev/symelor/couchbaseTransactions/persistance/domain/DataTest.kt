/*
 * Tests how Data queues domain events. The helper copies the queued events, then calls by
 * reflection the single AggregateRoot method annotated @AfterDomainEventPublication, which Spring
 * Data calls after it publishes the events. A second call therefore shows that the queue was
 * cleared.
 */
package dev.symelor.couchbaseTransactions.persistance.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.data.domain.AfterDomainEventPublication

class DataTest {

    private fun publish(data: Data): List<Any?> {
        val events = data.domainEvents().toList()
        AggregateRoot::class.java.declaredMethods.single { it.isAnnotationPresent(AfterDomainEventPublication::class.java) }
            .apply { isAccessible = true }.invoke(data)
        return events
    }

    @Test
    fun `queues a creation, a name change but not an equal name, and clears them once published`() {
        val data = Data(id = "1", name = "a")
        data.markAsCreated()
        data.name = "b"
        // Assigning the same name a second time must not queue another DataChanged event.
        data.name = "b"

        assertEquals(listOf(DataCreated("1"), DataChanged("1", "name", "a", "b")), publish(data))
        assertEquals(emptyList<Any?>(), publish(data))
    }
}
