/*
 * Stub: a small working stand-in for the app's backend (AppUrl.APP_REQUEST_URL), which can't be
 * had. It listens on 127.0.0.1, answers the opttypes the app sends from its own data file
 * (data.json: users by user code, the menu, the share texts, whether the privacy agreement must
 * be shown) and serves the images named there: /img/RRGGBB.png is a solid square of that colour.
 * Tests and the start run it in their own JVM.
 */
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import javax.imageio.ImageIO

class StubServer(address: String = System.getProperty("app.server"), dataFile: File = File("stubs/server/data.json")) {

    /** What it answers from; a test may change it. */
    val data: JsonObject = JsonParser().parse(dataFile.readText()).asJsonObject

    private val base = address.trimEnd('/')
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(base).port), 0)

    init {
        server.createContext("/api") { reply(it, "application/json; charset=utf-8", answer(form(it)).toString().toByteArray()) }
        server.createContext("/img/") { reply(it, "image/png", png(it.requestURI.path)) }
        server.start()
    }

    fun stop() = server.stop(0)

    fun user(code: String): JsonObject? = data.getAsJsonObject("users")[code]?.asJsonObject

    private fun form(exchange: HttpExchange): Map<String, String> =
        String(exchange.requestBody.readBytes()).split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun answer(form: Map<String, String>): JsonElement {
        val request = JsonParser().parse(form["jdata"] ?: "{}").asJsonObject.getAsJsonObject("request")
        val code = request?.get("usercode")?.asString ?: ""
        val result = JsonObject()
        when (form["opttype"]) {
            "PRIVACY_AGT" -> result.add("datas", data["privacy"] ?: return fail("没有隐私协议设置"))
            "INF_ME" -> {
                val user = user(code) ?: return fail("用户不存在")
                val datas = JsonObject()
                datas.add("userInfo", user.deepCopy().apply { addProperty("usercode", code) })
                datas.add("menu", data["menu"])
                result.add("datas", datas)
            }
            "ST_SHARE" -> {
                // The share request carries the user's open id.
                val owner = data.getAsJsonObject("users").entrySet()
                    .firstOrNull { it.value.asJsonObject["openid"]?.asString == code } ?: return fail("用户不存在")
                val type = request["st_type"]?.asString ?: ""
                val share = data.getAsJsonObject("shares")[type]?.asJsonObject ?: return fail("不支持的分享类型")
                val datas = share.deepCopy()
                datas.addProperty("url", share["url"]?.asString?.replace("{usercode}", owner.key) ?: "")
                result.add("datas", datas)
            }
            else -> return fail("未知的 opttype")
        }
        result.addProperty("ret", "ok")
        return absolute(result)
    }

    private fun fail(msg: String) = JsonObject().apply {
        addProperty("ret", "fail")
        addProperty("return_msg", msg)
    }

    /** Paths in the data ("/img/..", "/invite..") become addresses on this server. */
    private fun absolute(json: JsonElement): JsonElement = when {
        json.isJsonObject -> JsonObject().also { copy -> json.asJsonObject.entrySet().forEach { copy.add(it.key, absolute(it.value)) } }
        json.isJsonArray -> JsonArray().also { copy -> json.asJsonArray.forEach { copy.add(absolute(it)) } }
        json.isJsonPrimitive && json.asJsonPrimitive.isString && json.asString.startsWith("/") -> JsonPrimitive(base + json.asString)
        else -> json
    }

    private fun png(path: String): ByteArray {
        val rgb = path.substringAfterLast('/').substringBefore('.').toIntOrNull(16) ?: 0xCCCCCC
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(rgb); fillRect(0, 0, 96, 96) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun reply(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
