/*
 * Exposes one HTTP endpoint that turns a URL path segment into a creation command and passes it to
 * the data service, then returns the service's identifier string as a 200 response body.
 */
package dev.symelor.couchbaseTransactions.api

import dev.symelor.couchbaseTransactions.persistance.command.CreateData
import dev.symelor.couchbaseTransactions.persistance.service.DataService
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/data")
class ApiController(
    val dataService: DataService
) {

    @PostMapping("/{name}")
    fun createData(@PathVariable name: String): ResponseEntity<String> {
        // The name comes only from the URL path, so any body sent with the POST is ignored.
        val id = dataService.createData(CreateData(name = name))

        return ResponseEntity.ok(id)
    }

}
