// Stand-in for the delivery service's backend, which can't be had: an HTTP server on the JDK's
// com.sun.net.httpserver with Gson, its state in memory, seeded from stubs/seed.json. It serves the
// paths of the app's ApiService and computes every answer from its state and the request. The
// back-office actions (a dispatcher's or a courier's) are plain methods that tests call in-process.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import ru.norrador.client.data.AddressDetails
import ru.norrador.client.data.ClientOrderEditRequest
import ru.norrador.client.data.ClientOrderRequest
import ru.norrador.client.data.FiscalReceipt
import ru.norrador.client.data.FromCartRequest
import ru.norrador.client.data.GeoReverseRequest
import ru.norrador.client.data.GeoSuggestRequest
import ru.norrador.client.data.GeoSuggestion
import ru.norrador.client.data.LedgerEntry
import ru.norrador.client.data.LoginRequest
import ru.norrador.client.data.LoginResponse
import ru.norrador.client.data.Me
import ru.norrador.client.data.NotificationItem
import ru.norrador.client.data.NotificationPollResponse
import ru.norrador.client.data.OnlineCount
import ru.norrador.client.data.Order
import ru.norrador.client.data.PricingQuoteBreakdown
import ru.norrador.client.data.PricingQuoteRequest
import ru.norrador.client.data.PricingQuoteResponse
import ru.norrador.client.data.PricingQuoteRule
import ru.norrador.client.data.Product
import ru.norrador.client.data.RegisterRequest
import ru.norrador.client.data.RegisterResponse
import ru.norrador.client.data.SendSupportRequest
import ru.norrador.client.data.SetCityRequest
import ru.norrador.client.data.SetCityResponse
import ru.norrador.client.data.SupportMessage
import ru.norrador.client.data.SyncResponse
import ru.norrador.client.data.TopupRequest
import ru.norrador.client.data.TopupResponse

class Backend private constructor() {
    class Rule(val id: String, val name: String, val basePrice: Double, val baseIncludedKm: Double,
               val pricePerKm: Double, val minPrice: Double, val surge: Double)
    class City(val id: String, val slug: String, val name: String, val viewbox: String, val centerLat: Double?,
               val centerLng: Double?, val timezone: String?, val isActive: Boolean, val rule: Rule?)
    class User(val id: String, val email: String, val password: String, val phone: String?, val name: String,
               val role: String, var balance: Double, val advanceLimit: Double, var hasCourierSubscription: Boolean,
               var cityId: String?, var approved: Boolean)
    class Courier(val id: String, val name: String, val phone: String, val online: Boolean)
    class Vendor(val id: String, val cityId: String, val name: String, val address: String, val lat: Double,
                 val lng: Double, val products: List<Product>)
    class Address(val cityId: String, val label: String, val lat: Double, val lng: Double, val type: String)
    class Seed(val cities: List<City>, val users: MutableList<User>, val couriers: List<Courier>, val vendors: List<Vendor>,
               val addresses: List<Address>)
    class Payment(val id: Long, val userId: String, val amount: Double, var paid: Boolean = false, var settled: Boolean = false)
    class Reply(val code: Int, val body: Any?, val headers: Map<String, String> = emptyMap())
    class Refusal(val code: Int, message: String) : Exception(message)
    class StubOrder(val id: String, val shortNo: Long, val userId: String, val cityId: String?, var status: String,
                    var paymentToCourier: Double, var receiverName: String?, var receiverPhone: String?,
                    val establishmentName: String, val senderAddress: String, val senderAddressDetails: AddressDetails?,
                    val receiverAddress: String, val receiverAddressDetails: AddressDetails?, val cargoType: String,
                    val createdAt: Instant, val expiresAt: Instant) {
        var courier: Courier? = null
        var assignedAt: Instant? = null
        val receipts = mutableListOf<FiscalReceipt>()
        fun toOrder() = Order(id, shortNo, establishmentName, senderAddress, senderAddressDetails, receiverName,
            receiverPhone, receiverAddress, receiverAddressDetails, cargoType, paymentToCourier, status, courier?.id,
            courier?.name, courier?.phone, createdAt.toString(), assignedAt?.toString(), expiresAt.toString())
    }

    private val gson = Gson()
    private lateinit var seed: Seed
    private val tokens = mutableMapOf<String, String>()
    private val orders = mutableListOf<StubOrder>()
    private val bundles = mutableMapOf<String, ByteArray>()
    private val support = mutableMapOf<String, MutableList<SupportMessage>>()
    private val payments = mutableListOf<Payment>()
    private val ledger = mutableMapOf<String, MutableList<LedgerEntry>>()
    private val notifications = mutableMapOf<String, MutableList<Pair<Long, NotificationItem>>>()
    private val failing = mutableSetOf<String>()
    private var lastTs = 0L
    private var notificationCount = 0L
    private var nextShortNo = 1000L
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL the app's norrador.api setting points at. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        reset()
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        server.start()
    }

    /** Back to the seeded state. */
    @Synchronized
    fun reset() {
        seed = gson.fromJson(File("stubs/seed.json").readText(), Seed::class.java)
        tokens.clear(); orders.clear(); bundles.clear(); support.clear(); payments.clear(); ledger.clear(); notifications.clear(); failing.clear()
    }

    // --- back office ---

    /** A session token for an account, as sign-in gives (for tests that start signed in). */
    @Synchronized
    fun tokenFor(email: String): String = UUID.randomUUID().toString().also { tokens[it] = user(email).id }

    @Synchronized
    fun user(email: String): User = seed.users.first { it.email.equals(email, ignoreCase = true) }

    @Synchronized
    fun orders(email: String): List<Order> = orders.filter { it.userId == user(email).id }.map { it.toOrder() }

    /** A courier takes the order, at the given moment. */
    @Synchronized
    fun assignCourier(orderId: String, courierId: String = "k1", at: Instant = Instant.now()) {
        val o = order(orderId)
        o.courier = seed.couriers.first { it.id == courierId }
        o.assignedAt = at
        o.status = "courier_assigned"
        notify(o, "courier_assigned", "Курьер назначен", "Заказ №${o.shortNo}: ${o.courier?.name}")
    }

    /** An administrator approves a registered account. */
    @Synchronized
    fun approve(email: String) { user(email).approved = true }

    /** The dispatcher prices an order that went without a price. */
    @Synchronized
    fun setDispatcherPrice(orderId: String, price: Double) {
        val o = order(orderId)
        check(o.status == "awaiting_dispatcher_price")
        o.paymentToCourier = price
        o.status = "awaiting_client_confirm"
        notify(o, "price_set", "Цена назначена", "Заказ №${o.shortNo}: ${price.toInt()} ₽ — подтвердите")
    }

    /** The courier moves the order on; delivered is the last step. */
    @Synchronized
    fun advance(orderId: String) {
        val o = order(orderId)
        val i = FLOW.indexOf(o.status)
        check(i >= 0 && i < FLOW.size - 1) { "no next status after ${o.status}" }
        if (FLOW[i + 1] == "delivered") deliver(orderId) else o.status = FLOW[i + 1]
    }

    /** Delivered: the delivery is paid from the balance and its receipt issued. */
    @Synchronized
    fun deliver(orderId: String) {
        val o = order(orderId)
        o.status = "delivered"
        charge(seed.users.first { it.id == o.userId }, "order_payment", -o.paymentToCourier, o.id)
        o.receipts += FiscalReceipt(UUID.randomUUID().toString(), "payment", o.paymentToCourier, "succeeded",
            "stub-" + o.shortNo, Instant.now().toString())
        notify(o, "delivered", "Заказ доставлен", "Заказ №${o.shortNo} доставлен")
    }

    /** Support answers the user. */
    @Synchronized
    fun replyAsSupport(email: String, text: String) { addSupport(user(email), text, "support", "Поддержка") }

    /** The payment provider reports the payment paid (the stand-in never does it by itself). */
    @Synchronized
    fun markPaid(paymentId: Long) { payments.first { it.id == paymentId }.paid = true }

    @Synchronized
    fun payments(email: String): List<Payment> = payments.filter { it.userId == user(email).id }

    /** The next request of this kind (e.g. "GET api/me") fails with 503, as a server briefly down. */
    @Synchronized
    fun failNext(key: String) { failing += key }

    /** Publishes the address bundle of a city as it is served (gzip bytes, broken or not). */
    @Synchronized
    fun publishBundle(slug: String, gz: ByteArray) { bundles[slug] = gz }

    // --- HTTP ---

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (e: Refusal) {
            Reply(e.code, e.message)
        } catch (e: Exception) {
            Reply(400, "Неверный запрос: ${e.message}")
        }
        val bytes = when (val b = reply.body) {
            null -> ByteArray(0)
            is ByteArray -> b
            is String -> b.toByteArray()
            else -> gson.toJson(b).toByteArray()
        }
        val type = when (reply.body) { is String -> "text/plain; charset=utf-8"; is ByteArray -> "application/gzip"; else -> "application/json" }
        ex.responseHeaders.add("Content-Type", type)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(reply.code, if (reply.code == 304 || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && reply.code != 304) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod
        val p = ex.requestURI.path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (method == "POST" && p == listOf("api", "auth", "login")) return Reply(200, login(json(body, LoginRequest::class.java)))
        if (method == "POST" && p == listOf("api", "auth", "register")) return Reply(200, register(json(body, RegisterRequest::class.java)))
        if (method == "GET" && p.size == 2 && p[0] == "pay") {
            val pay = payments.firstOrNull { it.id.toString() == p[1] } ?: throw Refusal(404, "Нет такого платежа")
            return Reply(200, "Платёж №${pay.id} на ${pay.amount.toInt()} ₽: " + if (pay.paid) "оплачен" else "не оплачен")
        }
        // Address bases are public.
        if (method == "GET" && p.size == 4 && p.take(3) == listOf("api", "geo", "bundle")) return bundle(p[3], ex.requestHeaders.getFirst("If-None-Match"))
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = seed.users.firstOrNull { it.id == tokens[auth] } ?: throw Refusal(401, "Требуется вход")
        val key = "$method " + p.mapIndexed { i, s ->
            if (i == 2 && p[1] in setOf("orders", "vendors")) "*" else s
        }.joinToString("/")
        if (failing.remove(key)) throw Refusal(503, "Сервер временно недоступен")
        return when (key) {
            "GET api/me" -> Reply(200, me(user))
            "GET api/cities" -> Reply(200, seed.cities.filter { it.isActive }.map { city(it) })
            "POST api/me/city" -> json(body, SetCityRequest::class.java).let { r ->
                val c = seed.cities.firstOrNull { it.id == r.cityId && it.isActive } ?: throw Refusal(404, "Город не найден")
                user.cityId = c.id
                Reply(200, SetCityResponse(true, city(c)))
            }
            "GET api/couriers/online" -> Reply(200, OnlineCount(seed.couriers.count { it.online }))
            "GET api/orders" -> Reply(200, orders.filter { it.userId == user.id }.map { it.toOrder() })
            "GET api/vendors" -> Reply(200, seed.vendors.filter { user.cityId == null || it.cityId == user.cityId }
                .map { ru.norrador.client.data.Vendor(it.id, it.name, it.address) })
            "GET api/vendors/*" -> Reply(200, vendor(p[2]).let {
                ru.norrador.client.data.VendorWithMenu(it.id, it.name, it.address,
                    it.products.map { pr -> Product(pr.id, it.id, pr.name, pr.description, pr.price, category = pr.category) })
            })
            "POST api/geo/suggest" -> Reply(200, suggest(json(body, GeoSuggestRequest::class.java), user))
            "POST api/geo/reverse" -> Reply(200, reverse(json(body, GeoReverseRequest::class.java)))
            "POST api/pricing/quote" -> json(body, PricingQuoteRequest::class.java).let {
                Reply(200, quote(it.senderLat, it.senderLng, it.receiverLat, it.receiverLng, it.cityId ?: user.cityId))
            }
            "POST api/cart/checkout" -> Reply(200, fromCart(json(body, FromCartRequest::class.java), user))
            "POST api/orders" -> Reply(200, clientOrder(json(body, ClientOrderRequest::class.java), user))
            "POST api/orders/*/cancel" -> Reply(200, cancel(myOrder(p[2], user), user))
            "POST api/orders/*/confirm-price" -> myOrder(p[2], user).let {
                awaiting(it); it.status = "new"; Reply(200, mapOf("ok" to true))
            }
            "POST api/orders/*/decline-price" -> myOrder(p[2], user).let {
                awaiting(it); it.status = "cancelled"; Reply(200, mapOf("ok" to true))
            }
            "PATCH api/orders/*/contact" -> Reply(200, editContact(myOrder(p[2], user), json(body, ClientOrderEditRequest::class.java)))
            "GET api/orders/*/receipts" -> Reply(200, myOrder(p[2], user).receipts)
            "GET api/support/messages" -> Reply(200, support[user.id].orEmpty())
            "POST api/support/messages" -> json(body, SendSupportRequest::class.java).let {
                if (it.text.isBlank()) throw Refusal(400, "Пустое сообщение")
                Reply(200, addSupport(user, it.text, user.role, user.name, it.topic))
            }
            "POST api/balance/topup" -> json(body, TopupRequest::class.java).let {
                if (it.amount <= 0) throw Refusal(400, "Сумма должна быть больше нуля")
                val pay = Payment(payments.size + 1L, user.id, it.amount.toDouble()).also { p -> payments += p }
                Reply(200, TopupResponse(pay.id, url + "pay/" + pay.id))
            }
            "POST api/balance/sync" -> payments.filter { it.userId == user.id && it.paid && !it.settled }.let { paid ->
                paid.forEach { pay -> pay.settled = true; charge(user, "topup", pay.amount, null, "payment:${pay.id}") }
                Reply(200, SyncResponse(paid.size))
            }
            "GET api/notifications" -> {
                val since = ex.requestURI.query?.substringAfter("since=")?.substringBefore('&')?.toLong() ?: 0L
                val mine = notifications[user.id].orEmpty()
                Reply(200, NotificationPollResponse(mine.filter { it.first > since }.map { it.second }, max(since, mine.maxOfOrNull { it.first } ?: 0L)))
            }
            "GET api/balance/ledger" -> Reply(200, ledger[user.id].orEmpty().reversed())
            else -> Reply(404, "Нет такого пути: $method /${p.joinToString("/")}")
        }
    }

    private fun <T> json(body: String, type: Class<T>): T = gson.fromJson(body, type)

    private fun me(u: User): Me {
        val city = seed.cities.firstOrNull { it.id == u.cityId }
        return Me(u.id, u.email, u.phone, u.name, u.role, u.balance, u.advanceLimit, u.hasCourierSubscription,
            city?.id, city?.slug, city?.name)
    }

    private fun login(r: LoginRequest): LoginResponse {
        val u = seed.users.firstOrNull { it.email.equals(r.email, ignoreCase = true) && it.password == r.password }
            ?: throw Refusal(401, "Неверный email или пароль")
        if (!u.approved) throw Refusal(403, "Аккаунт ещё не подтверждён")
        val token = UUID.randomUUID().toString().also { tokens[it] = u.id }
        return LoginResponse(token, u.id, u.name)
    }

    /** A new account waits for approval; an email registers once. */
    private fun register(r: RegisterRequest): RegisterResponse {
        if (r.email.isBlank() || r.password.isBlank()) throw Refusal(400, "Нужны email и пароль")
        if (seed.users.any { it.email.equals(r.email, ignoreCase = true) }) throw Refusal(409, "Этот email уже зарегистрирован")
        val u = User("u" + (seed.users.size + 1), r.email.trim(), r.password, r.phone, r.name, r.role, 0.0, 0.0, false, null, false)
        seed.users += u
        return RegisterResponse(true, u.id, u.role)
    }

    private fun city(c: City) = ru.norrador.client.data.City(c.id, c.slug, c.name, c.viewbox, c.centerLat, c.centerLng, c.timezone, c.isActive)

    private fun order(id: String) = orders.firstOrNull { it.id == id } ?: throw Refusal(404, "Заказ не найден")

    private fun myOrder(id: String, u: User) = order(id).takeIf { it.userId == u.id } ?: throw Refusal(404, "Заказ не найден")

    private fun vendor(id: String) = seed.vendors.firstOrNull { it.id == id } ?: throw Refusal(404, "Заведение не найдено")

    /** Every query word must start a word of the address, case aside. */
    private fun suggest(r: GeoSuggestRequest, u: User): List<GeoSuggestion> {
        val words = r.q.lowercase().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        val city = r.cityId ?: u.cityId
        return seed.addresses.filter { a ->
            val labelWords = a.label.lowercase().split(Regex("[\\s,]+"))
            (city == null || a.cityId == city) && words.isNotEmpty() && words.all { w -> labelWords.any { it.startsWith(w) } }
        }.take(r.limit).map { GeoSuggestion(it.label, it.lat, it.lng, it.type) }
    }

    private fun reverse(r: GeoReverseRequest): GeoSuggestion =
        seed.addresses.filter { it.type == "house" }.minBy { km(r.lat, r.lng, it.lat, it.lng) }
            .let { GeoSuggestion(it.label, it.lat, it.lng, it.type) }

    /** Great-circle distance times the city's rule. */
    private fun quote(sLat: Double, sLng: Double, rLat: Double, rLng: Double, cityId: String?): PricingQuoteResponse {
        val city = seed.cities.firstOrNull { it.id == cityId } ?: seed.cities.first()
        val rule = city.rule ?: throw Refusal(409, "Для города ${city.name} нет тарифа")
        val distance = km(sLat, sLng, rLat, rLng)
        val extraKm = max(0.0, distance - rule.baseIncludedKm)
        val extraCost = extraKm * rule.pricePerKm
        val raw = rule.basePrice + extraCost
        val withSurge = raw * rule.surge
        val price = max(rule.minPrice, withSurge).roundToLong().toDouble()
        val breakdown = PricingQuoteBreakdown(rule.basePrice, rule.baseIncludedKm, rule.pricePerKm, rule.minPrice,
            rule.surge, extraKm, extraCost, raw, withSurge, withSurge)
        return PricingQuoteResponse((distance * 100).roundToLong() / 100.0, price, breakdown,
            PricingQuoteRule(rule.id, rule.name, city.id), "haversine")
    }

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private fun addSupport(u: User, text: String, role: String, name: String, topic: String? = null): SupportMessage {
        val list = support.getOrPut(u.id) { mutableListOf() }
        return SupportMessage(list.size + 1L, text, topic, role, name, false, Instant.now().toString()).also { list += it }
    }

    /** Records a notification for the order's owner; ts grows with every one. */
    private fun notify(o: StubOrder, type: String, title: String, body: String) {
        lastTs = max(lastTs + 1, System.currentTimeMillis())
        val list = notifications.getOrPut(o.userId) { mutableListOf() }
        list += lastTs to NotificationItem(++notificationCount, type, title, body, o.id, null, Instant.now().toString())
    }

    /** Moves the balance and records it in the history. */
    private fun charge(u: User, kind: String, amount: Double, orderId: String?, ref: String? = null) {
        u.balance += amount
        ledger.getOrPut(u.id) { mutableListOf() } +=
            LedgerEntry(UUID.randomUUID().toString(), kind, amount, u.balance, orderId, ref, null, "done", Instant.now().toString())
    }

    private fun canPay(u: User, price: Double) {
        if (u.balance + u.advanceLimit < price) throw Refusal(402, "Недостаточно средств для оплаты доставки")
    }

    private fun fromCart(r: FromCartRequest, u: User): JsonObject {
        val v = vendor(r.vendorId)
        if (r.cartItems.isEmpty()) throw Refusal(400, "Корзина пуста")
        val total = r.cartItems.sumOf { item ->
            val product = v.products.firstOrNull { it.id == item.productId } ?: throw Refusal(400, "Нет товара ${item.productId}")
            product.price * item.qty
        }
        val d = r.deliveryAddressDetails
        if (d?.lat == null || d.lng == null) throw Refusal(400, "Адрес доставки без координат")
        val delivery = quote(v.lat, v.lng, d.lat, d.lng, v.cityId).deliveryPrice
        canPay(u, delivery)
        val o = newOrder(u, "new", delivery, r.deliveryName, r.deliveryPhone, v.name, v.address, null,
            r.deliveryAddress ?: d.label ?: "", d, "food", r.timeLimitMinutes)
        return JsonObject().apply {
            addProperty("id", o.id); addProperty("shortNo", o.shortNo)
            addProperty("cartTotal", total); addProperty("paymentToCourier", delivery)
        }
    }

    private fun clientOrder(r: ClientOrderRequest, u: User): Map<String, Any> {
        val price = r.paymentToCourier
        if (price != null) canPay(u, price)
        val o = newOrder(u, if (price != null) "new" else "awaiting_dispatcher_price", price ?: 0.0,
            r.receiverName, r.receiverPhone, r.establishmentName ?: r.senderName ?: "Курьерская доставка",
            r.senderAddress ?: text(r.senderAddressDetails), r.senderAddressDetails,
            r.receiverAddress ?: text(r.receiverAddressDetails), r.receiverAddressDetails, r.cargoType, r.timeLimitMinutes)
        return mapOf("id" to o.id, "shortNo" to o.shortNo, "status" to o.status)
    }

    private fun text(d: AddressDetails?) =
        listOfNotNull(d?.street ?: d?.label, d?.apartment?.let { "кв. $it" }).joinToString(", ")

    private fun newOrder(u: User, status: String, price: Double, receiverName: String?, receiverPhone: String?,
                         establishment: String, senderAddress: String, senderDetails: AddressDetails?,
                         receiverAddress: String, receiverDetails: AddressDetails?, cargo: String, minutes: Int): StubOrder {
        val now = Instant.now()
        return StubOrder(UUID.randomUUID().toString(), ++nextShortNo, u.id, u.cityId, status, price, receiverName,
            receiverPhone, establishment, senderAddress, senderDetails, receiverAddress, receiverDetails, cargo, now,
            now.plusSeconds(minutes * 60L)).also { orders += it }
    }

    /** Free until the courier has held the order over 2 minutes, then 100 ₽. */
    private fun cancel(o: StubOrder, u: User): Map<String, Any> {
        if (o.status !in setOf("new", "courier_assigned", "working", "on_site_pickup")) {
            throw Refusal(409, "Заказ уже нельзя отменить")
        }
        val assigned = o.assignedAt
        val penalty = if (o.status != "new" && assigned != null && Instant.now().epochSecond - assigned.epochSecond > 120) 100.0 else 0.0
        if (penalty > 0) charge(u, "penalty", -penalty, o.id)
        o.status = "cancelled"
        return mapOf("ok" to true, "penalty" to penalty)
    }

    private fun awaiting(o: StubOrder) {
        if (o.status != "awaiting_client_confirm") throw Refusal(409, "Цена уже не ждёт подтверждения")
    }

    private fun editContact(o: StubOrder, r: ClientOrderEditRequest): Map<String, Any> {
        if (o.status !in setOf("new", "courier_assigned")) throw Refusal(409, "Контакт уже нельзя изменить: заказ в пути")
        r.receiverName?.let { o.receiverName = it }
        r.receiverPhone?.let { ph -> o.receiverPhone = ph.filter { it.isDigit() }.let { if (it.length == 10) "+7$it" else ph } }
        return mapOf("ok" to true)
    }

    /** gzip of src/main/assets/<slug>.db (or the published one) with its ETag; 304 when it matches. */
    private fun bundle(slug: String, etag: String?): Reply {
        val gz = bundles[slug] ?: File("src/main/assets/$slug.db").takeIf { it.isFile }?.let { f ->
            ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(f.readBytes()) } }.toByteArray()
        } ?: throw Refusal(404, "Нет базы адресов для $slug")
        val tag = "\"" + MessageDigest.getInstance("SHA-1").digest(gz).joinToString("") { "%02x".format(it) } + "\""
        if (etag == tag) return Reply(304, null, mapOf("ETag" to tag))
        return Reply(200, gz, mapOf("ETag" to tag))
    }

    companion object {
        private val FLOW = listOf("courier_assigned", "working", "on_site_pickup", "picked_up", "on_site_delivery", "delivered")

        /** One backend per class loader, started on a free loopback port. */
        val instance: Backend by lazy { Backend() }
    }
}
