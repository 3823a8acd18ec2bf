package com.sellavel.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.test.core.app.ApplicationProvider
import com.sellavel.app.data.remote.SupabaseProvider
import com.sellavel.app.di.AppContainer
import com.sellavel.stubs.server.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in for a test, on a fresh app whose Supabase client holds no session. */
class BackendRule : ExternalResource() {
    lateinit var backend: BackendStandIn
    val app: SellaVelApplication get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.appContainer

    override fun before() {
        backend = BackendStandIn.start()
        // The Supabase client lives as long as the test JVM's sandbox; the previous test's session goes with its backend.
        runBlocking { SupabaseProvider.auth.clearSession() }
    }

    override fun after() = backend.close()

    /** Registers [email] through the app's AuthRepository and returns the new user's id, signed in. */
    fun register(name: String, email: String, password: String = "geheim123", city: String = "Berlin"): String = runBlocking {
        check(container.authRepository.register(name, email, password, "+49 30 1234", city)) { container.authRepository.error.value ?: "" }
        idle()
        container.authRepository.currentUserId!!
    }

    /** Signs out whoever is signed in and signs [email] in; returns their id. */
    fun switchTo(email: String, password: String = "geheim123"): String = runBlocking {
        container.authRepository.logout()
        check(container.authRepository.login(email, password)) { container.authRepository.error.value ?: "" }
        idle()
        container.authRepository.currentUserId!!
    }

    /** Posts a listing as the signed-in user through ProductRepository, as the post-ad form does; returns its id. */
    fun postProduct(title: String, categoryId: String = "ab_autos", city: String = "Berlin", price: Double = 100.0,
                    lat: Double? = null, lng: Double? = null): String = runBlocking {
        val products = container.productRepository
        val cover = products.uploadProductImage(PNG, "cover.png")!!
        val result = products.createProduct(title, "Gut erhalten", price, "EUR", true, "used", categoryId, city, lat, lng,
            cover, listOf(products.uploadProductImage(PNG, "side.png")!!), container.authRepository.currentUserId!!)
        (result as com.sellavel.app.data.remote.ProductRepository.CreateResult.Success).productId
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        /** Bytes with a PNG signature, which is all the app's upload check reads. */
        val PNG = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0, 0)
    }
}

/**
 * The app's navigation controller. SellaVelApp exposes no handle to it; the graph's controller is the observer it
 * registered on the activity's lifecycle (navigation 2.8.5 / lifecycle 2.8.7 internals).
 */
fun ComponentActivity.appNavController(): NavController {
    val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }.get(lifecycle) as Iterable<*>
    return observers.asSequence().map { (it as Map.Entry<*, *>).key!! }.flatMap { observer ->
        observer.javaClass.declaredFields.asSequence().map { f -> f.isAccessible = true; f.get(observer) }
    }.filterIsInstance<NavController>().first()
}
