/*
 * Models a stored record whose name changes are queued as events. A creation event is queued only
 * when markAsCreated is called explicitly.
 */
package dev.symelor.couchbaseTransactions.persistance.domain

import org.springframework.data.annotation.Id

class Data(
    @get:Id val id: String,
    name: String
) : AggregateRoot<DataEvent>() {

    /**
     * The initializer bypasses the setter, so building an instance queues no change event.
     */
    var name: String = name

        set(newName) {
            // Assigning an equal value, such as "a" over "a", returns without queuing an event.
            if (field == newName) {
                return
            }

            val oldName = field
            field = newName

            registerEvent(
                DataChanged(
                    id = id,
                    propertyName = "name",
                    oldValue = oldName,
                    newValue = newName
                )
            )
        }

    fun markAsCreated() {
        registerEvent(
            DataCreated(
                id = id
            )
        )
    }

}
