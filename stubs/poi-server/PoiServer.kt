// Stand-in for the POI feed's server, which can't be reached here: a static file server on
// localhost (the JDK's own HTTP server) that serves the files under a folder, such as
// pois.json beside this file, and answers 404 to any other path.
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object PoiServer {
    fun start(root: File): HttpServer =
        HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                val file = File(root, exchange.requestURI.path)
                val body = if (file.isFile) file.readBytes() else null
                exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
}
