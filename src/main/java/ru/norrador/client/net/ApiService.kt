package ru.norrador.client.net

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import ru.norrador.client.data.City
import ru.norrador.client.data.ClientOrderEditRequest
import ru.norrador.client.data.ClientOrderEditResponse
import ru.norrador.client.data.ClientOrderRequest
import ru.norrador.client.data.ClientOrderResponse
import ru.norrador.client.data.FiscalReceipt
import ru.norrador.client.data.FromCartRequest
import ru.norrador.client.data.FromCartResponse
import ru.norrador.client.data.GeoReverseRequest
import ru.norrador.client.data.GeoSuggestRequest
import ru.norrador.client.data.GeoSuggestion
import ru.norrador.client.data.LedgerEntry
import ru.norrador.client.data.LoginRequest
import ru.norrador.client.data.LoginResponse
import ru.norrador.client.data.Me
import ru.norrador.client.data.NotificationPollResponse
import ru.norrador.client.data.OnlineCount
import ru.norrador.client.data.Order
import ru.norrador.client.data.PricingQuoteRequest
import ru.norrador.client.data.PricingQuoteResponse
import ru.norrador.client.data.RegisterRequest
import ru.norrador.client.data.RegisterResponse
import ru.norrador.client.data.SetCityRequest
import ru.norrador.client.data.SendSupportRequest
import ru.norrador.client.data.SetCityResponse
import ru.norrador.client.data.SupportMessage
import ru.norrador.client.data.SyncResponse
import ru.norrador.client.data.TopupRequest
import ru.norrador.client.data.TopupResponse
import ru.norrador.client.data.Vendor
import ru.norrador.client.data.VendorWithMenu

interface ApiService {
    @POST("api/auth/login")
    suspend fun login(@Body req: LoginRequest): LoginResponse

    @POST("api/auth/register")
    suspend fun register(@Body req: RegisterRequest): RegisterResponse

    @GET("api/me")
    suspend fun me(): Me

    @GET("api/cities")
    suspend fun cities(): List<City>

    @POST("api/me/city")
    suspend fun setCity(@Body req: SetCityRequest): SetCityResponse

    @GET("api/couriers/online")
    suspend fun onlineCouriers(): OnlineCount

    @GET("api/orders")
    suspend fun myOrders(): List<Order>

    @GET("api/vendors")
    suspend fun vendors(): List<Vendor>

    @GET("api/vendors/{id}")
    suspend fun vendor(@Path("id") id: String): VendorWithMenu

    @POST("api/geo/suggest")
    suspend fun geoSuggest(@Body req: GeoSuggestRequest): List<GeoSuggestion>

    @POST("api/geo/reverse")
    suspend fun geoReverse(@Body req: GeoReverseRequest): GeoSuggestion

    @POST("api/pricing/quote")
    suspend fun pricingQuote(@Body req: PricingQuoteRequest): PricingQuoteResponse

    @POST("api/cart/checkout")
    suspend fun placeOrder(@Body req: FromCartRequest): FromCartResponse

    @POST("api/orders")
    suspend fun createClientOrder(@Body req: ClientOrderRequest): ClientOrderResponse

    @POST("api/orders/{id}/cancel")
    suspend fun cancelOrder(@Path("id") id: String)

    @POST("api/orders/{id}/confirm-price")
    suspend fun confirmPrice(@Path("id") id: String)

    @POST("api/orders/{id}/decline-price")
    suspend fun declinePrice(@Path("id") id: String)

    @PATCH("api/orders/{id}/contact")
    suspend fun updateOrderContact(@Path("id") id: String, @Body req: ClientOrderEditRequest): ClientOrderEditResponse

    @GET("api/orders/{id}/receipts")
    suspend fun orderReceipts(@Path("id") id: String): List<FiscalReceipt>

    @GET("api/support/messages")
    suspend fun supportMessages(): List<SupportMessage>

    @POST("api/support/messages")
    suspend fun sendSupport(@Body req: SendSupportRequest): SupportMessage

    @POST("api/balance/topup")
    suspend fun topup(@Body req: TopupRequest): TopupResponse

    @POST("api/balance/sync")
    suspend fun sync(): SyncResponse

    @GET("api/balance/ledger")
    suspend fun ledger(): List<LedgerEntry>

    @GET("api/notifications")
    suspend fun pollNotifications(@Query("since") since: Long): NotificationPollResponse

    @Streaming
    @GET("api/geo/bundle/{slug}")
    suspend fun downloadAddressBundle(@Path("slug") slug: String, @Header("If-None-Match") etag: String?): Response<ResponseBody>
}
