// Stand-in for the library's backend (an ad service that cannot be had here): a small HTTP server on
// 127.0.0.1 that serves each app ID's configuration from a JSON file, answers OpenRTB bid requests
// with a bid built from the request, accepts notices, events and error reports, and keeps every
// request it received so that tests can read them.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.zip.GZIPInputStream

class StandInBackend(private val configDir: File = File("stubs/standin/config")) {

    /** One request that reached the backend. */
    class Received(val path: String, val query: String, val body: String)

    val received: MutableList<Received> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The backend's base address, for example http://127.0.0.1:40123 */
    val url: String get() = "http://127.0.0.1:" + server.address.port

    fun start(): StandInBackend {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The requests whose path starts with [prefix]. */
    fun requests(prefix: String): List<Received> = synchronized(received) {
        received.filter { it.path.startsWith(prefix) }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty()
        var bytes = exchange.requestBody.readBytes()
        if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip" && bytes.isNotEmpty()) {
            bytes = GZIPInputStream(bytes.inputStream()).readBytes()
        }
        val body = String(bytes)
        received.add(Received(path, query, body))
        when {
            path == "/config" -> {
                val file = File(configDir, parameters(query)["id"].orEmpty() + ".json")
                // "{backend}" in a file stands for this backend's address (its port is chosen at start).
                if (file.isFile) reply(exchange, 200, file.readText().replace("{backend}", url)) else reply(exchange, 404, "")
            }
            path.startsWith("/bid") -> bid(exchange, parameters(query), JSONObject(body))
            else -> reply(exchange, 200, "")
        }
    }

    /**
     * Bids on the first impression: the floor plus the endpoint's `margin` (1.0 when not given),
     * or no bid (204) when the endpoint says `nofill`.
     */
    private fun bid(exchange: HttpExchange, parameters: Map<String, String>, request: JSONObject) {
        if (parameters.containsKey("nofill")) {
            reply(exchange, 204, "")
            return
        }
        val imp = request.getJSONArray("imp").getJSONObject(0)
        val price = imp.optDouble("bidfloor", 0.0) + (parameters["margin"]?.toDouble() ?: 1.0)
        val bid = JSONObject()
            .put("id", "bid-" + request.optString("id"))
            .put("impid", imp.optString("id"))
            .put("price", price)
            .put("adm", "<html><body>Stand-in ad at \${AUCTION_PRICE}</body></html>")
            .put("crid", "creative-1")
            .put("nurl", "$url/notice/win?price=\${AUCTION_PRICE}")
            .put("lurl", "$url/notice/loss?reason=\${AUCTION_LOSS}")
            .put("burl", "$url/notice/billing?price=\${AUCTION_PRICE}")
        val seat = JSONObject().put("bid", JSONArray().put(bid))
        val response = JSONObject()
            .put("id", request.optString("id"))
            .put("bidid", "bid-" + request.optString("id"))
            .put("cur", "USD")
            .put("seatbid", JSONArray().put(seat))
        reply(exchange, 200, response.toString())
    }

    private fun parameters(query: String): Map<String, String> = query.split('&')
        .filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to it.substringAfter('=', "") }

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        if (bytes.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
