/*
 * Downloads event definitions over HTTP and turns each one into a generated Kotlin object of
 * constants, using Gson for the JSON and KotlinPoet for the source. generate() fetches the raw
 * body, pulls the definitions array out of it, and then builds one object per definition. For each
 * object it adds top-level constants, then a nested Properties object with any sub-property
 * objects, and finally writes the file. The package is taken from the outputDir path below the
 * nearest folder named java or kotlin. Any exception stops the run for every definition not yet
 * written.
 */
package tasks

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class GenerateEventClassesTask : DefaultTask() {

    /**
     * Declared as a Gradle input, so changing the key makes the task out of date and it runs
     * again.
     */
    @get:Input
    abstract val apiKey: Property<String>

    /**
     * Must sit somewhere under a folder named java or kotlin, because writeClassToFile builds the
     * package name from the folders between that folder and this one.
     */
    @get:OutputDirectory
    abstract val outputDir: Property<File>

    @TaskAction
    fun generate() {
        println("🚀 Starting the generateEventClasses task...")
        val gson = Gson()
        try {
            val jsonContent = fetchEventsFromApi(apiKey.get())
            val definitions = parseDefinitions(jsonContent, gson)

            definitions.forEach { definitionElement ->
                val definition = definitionElement.asJsonObject
                // The formatted name is both the object name and the generated file name, so two
                // definitions whose names format the same would target the same file.
                val className = formatClassName(getValidatedField(definition, "name"))

                // The builder is filled in this order and only built inside writeClassToFile, so
                // the nested Properties type ends up after the top-level constants.
                val classBuilder = createClassBuilder(className, definition)
                generateProperties(definition, classBuilder)
                generateNestedProperties(definition, classBuilder)
                writeClassToFile(className, classBuilder)
            }

            println("✅ Event classes generated successfully!")
        } catch (e: Exception) {
            println("❌ Error generating classes: ${e.message}")
            // Rethrown after logging so that Gradle marks the task as failed rather than treating
            // the run as a success.
            throw e
        }
    }

    private fun fetchEventsFromApi(apiKey: String): String {
        // The system property eventdefs.url overrides the endpoint, and the built-in URL is used
        // only when it is unset.
        val url = URL(System.getProperty("eventdefs.url", "https://api.eventdefs.example/service/internal/v1/definitions/all"))
        val connection = url.openConnection() as HttpURLConnection
        connection.setRequestProperty("X-TS-API-KEY", apiKey)
        connection.setRequestProperty("Accept-Encoding", "gzip")

        try {
            // HttpURLConnection does not decompress by itself, so the stream is wrapped only when
            // the response reports gzip content encoding. Reading contentEncoding opens the
            // connection, which is why this sits inside the try.
            val inputStream = if ("gzip" == connection.contentEncoding) {
                GZIPInputStream(connection.inputStream)
            } else {
                connection.inputStream
            }
            // Reads the whole body into memory as UTF-8, and use closes the reader and the
            // underlying stream.
            return inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // Connection errors, HTTP error statuses that surface as IOException, and gzip errors
            // all reach the caller as this single exception type.
            throw IllegalArgumentException("Failed to fetch events from API: ${e.message}", e)
        }
    }

    private fun parseDefinitions(jsonContent: String, gson: Gson): List<JsonElement> {
        val jsonResponse = gson.fromJson(jsonContent, JsonElement::class.java).asJsonObject
        // Expects the shape {"data": {"definitions": [...]}}. A missing or JSON-null level at
        // either step throws, while an empty array returns an empty list and no files are
        // generated.
        return jsonResponse["data"]?.takeUnless { it.isJsonNull }?.asJsonObject?.get("definitions")?.takeUnless { it.isJsonNull }?.asJsonArray?.toList()
            ?: throw IllegalArgumentException("Definitions array is missing or invalid.")
    }

    private fun createClassBuilder(className: String, definition: JsonElement): TypeSpec.Builder {
        // The result is an object rather than a class, so every generated member is reached
        // statically, for example UserSignedUp.NAME.
        return TypeSpec.objectBuilder(className).addKdoc("Generated class for ${getValidatedField(definition, "name")}")
    }

    private fun generateProperties(definition: JsonElement, classBuilder: TypeSpec.Builder) {
        // Each top-level field is visited. Non-tag arrays, nested objects and JSON nulls match
        // neither branch and produce nothing, so the properties array is left to
        // generateNestedProperties.
        for ((key, value) in definition.asJsonObject.entrySet()) {
            // Tags become a plain val TAGS = listOf("a", "b") with no const modifier, because
            // lists cannot be const. Every element must be a primitive for asString to succeed.
            if (key == "tags" && value.isJsonArray) {
                val tags = value.asJsonArray.map { it.asString }
                val tagProperty = PropertySpec.builder(
                    key.uppercase(),
                    List::class.asClassName().parameterizedBy(String::class.asClassName())
                ).initializer("listOf(${tags.joinToString(", ") { "%S" }})", *tags.toTypedArray())
                    .addKdoc("Tags: %L", tags.joinToString(", "))
                    .build()

                classBuilder.addProperty(tagProperty)
            } else if (value.isJsonPrimitive) {
                // Timestamps are forced to String even when the JSON holds them as numbers, so
                // they are always emitted quoted.
                val type = if (key == "created_at" || key == "updated_at") {
                    ClassName("kotlin", "String")  // Treat these fields as String type
                } else {
                    getKotlinType(value)
                }

                // %L emits numbers and booleans verbatim. A value outside Int range is typed
                // String, so it gets %S and is quoted, e.g. 3000000000 becomes "3000000000".
                val propertySpec = PropertySpec.builder(key.uppercase(), type)
                    .initializer(
                        if (type == ClassName("kotlin", "String")) "%S" else "%L",
                        value.asString
                    )
                    .addModifiers(KModifier.CONST)
                    .addKdoc("%L", key.replaceFirstChar { it.uppercaseChar() } + ": " + value.asString)
                    .build()

                classBuilder.addProperty(propertySpec)
            }
        }
    }

    private fun generateNestedProperties(definition: JsonElement, classBuilder: TypeSpec.Builder) {
        if (definition.asJsonObject.has("properties") && !definition.asJsonObject["properties"].isJsonNull) {
            val properties = definition.asJsonObject["properties"].asJsonArray
            val propertiesClassBuilder = TypeSpec.objectBuilder("Properties")
                .addKdoc("Properties for ${getValidatedField(definition, "name")}")

            properties.forEach { propertyElement ->
                val property = propertyElement.asJsonObject
                // The constant name is upper-cased while its value keeps the raw name, so page_url
                // becomes PAGE_URL = "page_url".
                val propertyName = getValidatedField(property, "name").uppercase()

                // Missing or null metadata falls back to "No description", STRING and false, so
                // each KDoc always has three lines.
                val kdocLines = listOf(
                    property["description"]?.takeUnless { it.isJsonNull }?.asString ?: "No description",
                    "- Type: ${property["data_type"]?.takeUnless { it.isJsonNull }?.asString ?: "STRING"}",
                    "- Required: ${property["is_required"]?.takeUnless { it.isJsonNull }?.asBoolean ?: false}"
                )

                propertiesClassBuilder.addProperty(
                    PropertySpec.builder(propertyName, String::class.asClassName())
                        .initializer("%S", getValidatedField(property, "name"))
                        .addModifiers(KModifier.CONST)
                        .addKdoc("%L", kdocLines.joinToString("\n"))
                        .build()
                )

                // Sub-property objects are added inside Properties as siblings of the constants,
                // not nested under the constant they belong to.
                if (property.has("sub_properties") && !property["sub_properties"].isJsonNull) {
                    generateSubProperties(property, propertiesClassBuilder)
                }
            }
            classBuilder.addType(propertiesClassBuilder.build())
        }
    }

    private fun generateSubProperties(property: JsonElement, propertiesClassBuilder: TypeSpec.Builder) {
        val subProperties = property.asJsonObject["sub_properties"].asJsonArray
        // The suffix is appended before formatting, so page_url yields split parts "page" and
        // "urlSubProperty", giving PageUrlSubProperty.
        val subPropertiesClassBuilder = TypeSpec.objectBuilder(
            formatClassName(getValidatedField(property, "name") + "SubProperty")
        ).addKdoc("Sub-properties for ${getValidatedField(property, "name")}")

        subProperties.forEach { subPropertyElement ->
            val subProperty = subPropertyElement.asJsonObject
            val subPropertyName = getValidatedField(subProperty, "name")

            val kdocLines = listOf(
                subProperty["description"]?.takeUnless { it.isJsonNull }?.asString ?: "No description",
                "- Type: ${subProperty["data_type"]?.takeUnless { it.isJsonNull }?.asString ?: "STRING"}",
                "- Required: ${subProperty["is_required"]?.takeUnless { it.isJsonNull }?.asBoolean ?: false}"
            )

            subPropertiesClassBuilder.addProperty(
                PropertySpec.builder(subPropertyName.uppercase(), String::class.asClassName())
                    .initializer("%S", subPropertyName)
                    .addModifiers(KModifier.CONST)
                    .addKdoc("%L", kdocLines.joinToString("\n"))
                    .build()
            )
        }
        propertiesClassBuilder.addType(subPropertiesClassBuilder.build())
    }

    private fun writeClassToFile(className: String, classBuilder: TypeSpec.Builder) {
        // The absolute path is needed so that the parent walk can climb past relative path
        // segments all the way to the filesystem root.
        val basePath = outputDir.get().absoluteFile
        val eventDir = File(basePath, "events")
        val sourceRootFolders = listOf("java", "kotlin")

        val packageParts = mutableListOf("events")
        var currentDir: File? = basePath
        // Each folder name is prepended while climbing. For example, outputDir
        // src/main/kotlin/com/app/generated stops at kotlin and gives the package
        // com.app.generated.events.
        while (currentDir != null && currentDir.name !in sourceRootFolders) {
            packageParts.add(0, currentDir.name)
            currentDir = currentDir.parentFile
        }

        // The loop leaves currentDir null only when no ancestor is named java or kotlin.
        requireNotNull(currentDir) { "❌ outputDir must be inside a Java or Kotlin source folder" }
        val sourceRoot = currentDir
        val fullPackageName = packageParts.joinToString(".")

        println("📦 Generating $className.kt in package: $fullPackageName")
        println("📂 Output base dir: ${sourceRoot.absolutePath}")

        val fileSpec = FileSpec.builder(fullPackageName, className)
            .addType(classBuilder.build())
            .build()

        // KotlinPoet creates the package subfolders under the source root, so the file lands at
        // outputDir/events/ClassName.kt.
        fileSpec.writeTo(sourceRoot)
    }

    private fun getValidatedField(json: JsonElement, fieldName: String): String {
        // Names are required everywhere they are used, and a missing value aborts the entire
        // generation. A non-primitive value would instead fail later in asString.
        if (!json.asJsonObject.has(fieldName) || json.asJsonObject[fieldName].isJsonNull) {
            throw IllegalArgumentException("Missing or null field: `$fieldName`. Please fix it in the dashboard.")
        }
        return json.asJsonObject[fieldName].asString
    }

    private fun getKotlinType(jsonElement: JsonElement): ClassName {
        return if (jsonElement.isJsonPrimitive) {
            when {
                jsonElement.asJsonPrimitive.isString -> ClassName("kotlin", "String")
                jsonElement.asJsonPrimitive.isNumber -> {
                    // The number's text decides its type: 1.5 maps to Double, 42 maps to Int, and
                    // 3000000000 does not fit in Int, so it maps to String.
                    val number = jsonElement.asJsonPrimitive.asNumber.toString()
                    when {
                        number.contains(".") -> ClassName("kotlin", "Double")  // If it's a decimal, use Double
                        number.toLongOrNull()?.let { it !in Int.MIN_VALUE..Int.MAX_VALUE } == true -> ClassName("kotlin", "String")  // If it's outside Int range, treat as String
                        else -> ClassName("kotlin", "Int")
                    }
                }
                jsonElement.asJsonPrimitive.isBoolean -> ClassName("kotlin", "Boolean")
                else -> ClassName("kotlin", "Any")
            }
        } else {
            ClassName("kotlin", "Any")
        }
    }

    private fun formatClassName(name: String): String {
        // Splits on underscores and capitalises each part, so order_completed becomes
        // OrderCompleted. Empty parts from doubled underscores add nothing to the result.
        return name.split("_").joinToString("") { it.replaceFirstChar { it.uppercase() } }
    }
}
