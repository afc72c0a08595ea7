// Does Gradle's part and no more: builds a Gradle project in-process with ProjectBuilder, registers
// generateEventClasses on it as a build script would, and runs the task's actions.
package example

import java.io.File
import org.gradle.testfixtures.ProjectBuilder
import tasks.GenerateEventClassesTask

/** Registers generateEventClasses on a project in [projectDir] as a build script would, and runs it. */
fun generateEventClasses(projectDir: File, apiKey: String, outputDir: String) {
    val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
    val task = project.tasks.register("generateEventClasses", GenerateEventClassesTask::class.java) {
        it.apiKey.set(apiKey)
        it.outputDir.set(project.file(outputDir))
    }.get()
    task.actions.forEach { it.execute(task) }
}

/** Arguments: project folder, API key. */
fun main(args: Array<String>) = generateEventClasses(File(args[0]), args[1], "src/main/kotlin/com/app/analytics")
