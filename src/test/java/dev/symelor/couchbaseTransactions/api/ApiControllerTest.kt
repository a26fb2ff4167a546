/*
 * Boots the whole application on a random port and drives it over HTTP, then checks the result
 * through the repository and the captured console output. The test posts a name, treats the
 * response body as the new record's id, loads that record back by id and expects a "DataCreated"
 * line carrying the same id.
 */
package dev.symelor.couchbaseTransactions.api

import dev.symelor.couchbaseTransactions.persistance.repository.DataRepository
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.boot.test.web.client.TestRestTemplate

// Needs the Couchbase stand-in from stubs/ running, as .ci/run starts it.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension::class)
class ApiControllerTest(@Autowired val rest: TestRestTemplate, @Autowired val dataRepository: DataRepository) {

    @Test
    fun `stores the named record in a transaction and logs its creation after commit`(output: CapturedOutput) {
        // The random UUID suffix keeps the name unique, so a record left in the database by an
        // earlier run cannot satisfy the lookup.
        val name = "name-${UUID.randomUUID()}"

        val response = rest.postForEntity("/data/$name", null, String::class.java)

        assertEquals(200, response.statusCode.value())
        assertEquals(name, dataRepository.findById(response.body!!).get().name)
        assertTrue(output.out.contains("DataCreated: ${response.body}"))
    }
}
