// Stand-in for the remote definitions API, which can't be reached from here. It serves
// GET /service/internal/v1/definitions/all on 127.0.0.1, answering 401 unless X-TS-API-KEY holds its key,
// else {"data": {"definitions": D}}, D being the JSON array in the definitions file when the request comes.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream

fun startDefinitionsApi(port: Int, apiKey: String, definitionsFile: File): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/service/internal/v1/definitions/all") { exchange ->
        try {
            if (exchange.requestHeaders.getFirst("X-TS-API-KEY") != apiKey) {
                exchange.sendResponseHeaders(401, -1)
                return@createContext
            }
            var body = """{"data": {"definitions": ${definitionsFile.readText()}}}""".toByteArray()
            if (exchange.requestHeaders["Accept-Encoding"].orEmpty().any { "gzip" in it }) {
                body = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body) } }.toByteArray()
                exchange.responseHeaders.add("Content-Encoding", "gzip")
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            exchange.close()
        }
    }
    server.start()
    return server
}

/** Arguments: port, API key, definitions file. */
fun main(args: Array<String>) {
    val server = startDefinitionsApi(args[0].toInt(), args[1], File(args[2]))
    println("Definitions API stub on http://127.0.0.1:${server.address.port}/service/internal/v1/definitions/all")
}
