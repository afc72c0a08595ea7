// Does Gradle's part and no more: builds a Gradle project in-process with ProjectBuilder, registers
// generateEventClasses on it as a build script would, and runs the task's actions.
package example

import java.io.File
import org.gradle.testfixtures.ProjectBuilder
import tasks.GenerateEventClassesTask

/** Arguments: project folder, API key. */
fun main(args: Array<String>) {
    val project = ProjectBuilder.builder().withProjectDir(File(args[0])).build()
    val task = project.tasks.register("generateEventClasses", GenerateEventClassesTask::class.java) {
        it.apiKey.set(args[1])
        it.outputDir.set(project.file("src/main/kotlin/com/app/analytics"))
    }.get()
    task.actions.forEach { it.execute(task) }
}
