/*
 * Checks generateEventClasses end to end against the local definitions stub. Each test gets a
 * fresh temp folder, a stub that serves that folder's definitions.json, and eventdefs.url set to
 * the stub's address. generate then writes the definitions, runs the task in dir/project and
 * returns the folder the generated files land in. The assertions check the generated source text
 * and the failure messages.
 */
package tasks

import com.sun.net.httpserver.HttpServer
import example.generateEventClasses
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import org.junit.jupiter.api.io.TempDir
import stubs.startDefinitionsApi

class GenerateEventClassesTaskTest {
    @TempDir
    lateinit var dir: File
    private lateinit var server: HttpServer

    @BeforeTest
    fun startApi() {
        // Port 0 lets the system pick a free port, and the next line reads the real one back from
        // server.address, so no fixed port is needed.
        server = startDefinitionsApi(0, "key", File(dir, "definitions.json"))
        System.setProperty("eventdefs.url", "http://127.0.0.1:${server.address.port}/service/internal/v1/definitions/all")
    }

    @AfterTest
    fun stopApi() = server.stop(0)

    /** Serves [definitions], runs generateEventClasses as a build registers it, and returns outputDir/events. */
    private fun generate(definitions: String, apiKey: String = "key", outputDir: String = "src/main/kotlin/com/app/analytics"): File {
        // The stub rereads this file on every request, so writing it just before the run makes the
        // stub serve this test's definitions.
        File(dir, "definitions.json").writeText(definitions)
        generateEventClasses(File(dir, "project"), apiKey, outputDir)
        // With the default outputDir, files land in com/app/analytics/events, and the assertions
        // expect package com.app.analytics.events.
        return File(dir, "project/$outputDir/events")
    }

    @Test
    fun `writes one object of constants per definition in the package of outputDir`() {
        val events = generate(
            """[{"name": "user_signed_up", "count": 3, "rate": 0.5, "active": true, "big": 3000000000,
                 "note": "5% off", "created_at": "2026-01-05", "updated_at": 1767600000, "tags": ["a", "b"],
                 "properties": [{"name": "address", "description": "Where, 100%", "data_type": "OBJECT", "is_required": true,
                                 "sub_properties": [{"name": "city", "description": "50%"}, {"name": "zip", "description": null, "data_type": null, "is_required": null}]},
                                {"name": "plan", "description": null, "data_type": null, "is_required": null}]},
                {"name": "order_placed"}]"""
        )
        val user = File(events, "UserSignedUp.kt").readText()
        // Expected typing: 3 becomes Int and 0.5 Double, but 3000000000 is beyond Int range and is
        // expected as a String, as are both date fields. A null description, type or required flag
        // is expected as No description, STRING and false.
        listOf(
            "package com.app.analytics.events\n", "const val COUNT: Int = 3", "const val RATE: Double = 0.5",
            "const val ACTIVE: Boolean = true", "const val BIG: String = \"3000000000\"",
            "const val CREATED_AT: String = \"2026-01-05\"", "const val UPDATED_AT: String = \"1767600000\"",
            "val TAGS: List<String> = listOf(\"a\", \"b\")", "\n  public object Properties {",
            "* Note: 5% off", "* Where, 100%\n     * - Type: OBJECT\n     * - Required: true",
            "* No description\n     * - Type: STRING\n     * - Required: false\n     */\n    public const val PLAN", "const val ADDRESS: String = \"address\"",
            "\n    public object AddressSubProperty {", "* 50%\n       * - Type: STRING\n       * - Required: false\n       */\n      public const val CITY: String = \"city\"",
            "* No description\n       * - Type: STRING\n       * - Required: false\n       */\n      public const val ZIP"
        ).forEach { assertContains(user, it) }
        // A definition with only a name still yields an object with a NAME constant.
        assertContains(File(events, "OrderPlaced.kt").readText(), "const val NAME: String = \"order_placed\"")
    }

    @Test
    fun `fails the build with the task's own messages`() {
        assertEquals(
            "Missing or null field: `name`. Please fix it in the dashboard.",
            assertFails { generate("""[{"tags": ["a"]}]""") }.message
        )
        assertEquals("Definitions array is missing or invalid.", assertFails { generate("null") }.message)
        assertEquals(
            "❌ outputDir must be inside a Java or Kotlin source folder",
            assertFails { generate("""[{"name": "x"}]""", outputDir = "generated") }.message
        )
        // The stub answers 401 for any key but "key", so only the message prefix is fixed.
        assertContains(assertFails { generate("[]", apiKey = "wrong") }.message!!, "Failed to fetch events from API: ")
    }
}
