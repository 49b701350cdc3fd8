/*
 * Holds one lazily built Retrofit ApiService and one OkHttp client. Its cookies are stored in the
 * platform CookieManager, so every API call and WebView share one session. Setting baseUrl clears
 * the cached service, and the next read of api rebuilds it against the new address.
 */
package com.mirenex.wlock.network

import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit-клиент сервера. Адрес — настройка: системное свойство `wlock.base_url` или [baseUrl],
 * заданный до обращения (тесты — локальный сервер); смена адреса пересоздаёт [api].
 */
object NetworkClient {

    @Volatile
    var baseUrl: String = (System.getProperty("wlock.base_url") ?: "http://localhost:8000").trimEnd('/') + "/"
        set(value) {
            field = value.trimEnd('/') + "/"
            cachedApi = null
        }

    @Volatile
    private var cachedApi: ApiService? = null

    val api: ApiService
        get() = cachedApi ?: synchronized(this) {
            // A second read inside the lock stops two concurrent first callers from building two
            // instances.
            cachedApi ?: Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(http)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
                .also { cachedApi = it }
        }

    /**
     * The client is built once and reused across api rebuilds, so the connection pool and cookie
     * jar outlive a baseUrl change.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(WebViewCookieJar)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Cookie сессии живут в [CookieManager], общем с WebView и с заменой сессии ребёнка. */
    private object WebViewCookieJar : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val cm = CookieManager.getInstance()
            cookies.forEach { cm.setCookie(url.toString(), it.toString()) }
            // Writes the cookies to persistent storage now, so a session cookie survives the
            // process being killed.
            cm.flush()
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val header = CookieManager.getInstance().getCookie(url.toString()) ?: return emptyList()
            // A header such as "a=1; b=2" becomes two cookies; fragments that Cookie.parse rejects
            // are dropped by mapNotNull.
            return header.split(';').mapNotNull { Cookie.parse(url, it.trim()) }
        }
    }
}
