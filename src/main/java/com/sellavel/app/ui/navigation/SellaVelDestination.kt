/*
 * Defines the app's navigation destinations as a closed set of singleton objects, each carrying a
 * route string, a display title and an icon. Plain routes are used exactly as written. Routes that
 * contain {placeholders} are patterns, and their objects provide builder functions that substitute
 * a concrete value to produce a route that can be navigated to.
 */
package com.sellavel.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation destinations of the app, each with its route, title and icon. */
sealed class SellaVelDestination(val route: String, val title: String, val icon: ImageVector) {
    /**
     * Onboarding shares the Home icon with several other destinations, so an icon alone does not
     * identify a destination.
     */
    data object Onboarding : SellaVelDestination("onboarding", "ترحيب", Icons.Filled.Home)
    data object Home : SellaVelDestination("home", "الرئيسية", Icons.Filled.Home)
    data object SearchResults : SellaVelDestination("search", "البحث", Icons.Filled.GridView)
    data object PostAd : SellaVelDestination("post_ad", "أضف إعلان", Icons.Filled.Add)
    data object Messages : SellaVelDestination("messages", "الرسائل", Icons.AutoMirrored.Filled.Chat)
    /**
     * The route is a pattern with two query placeholders. Callers fill it through byThread or
     * byProduct, each of which sets one argument and leaves the other empty. For example,
     * byThread("t1") gives chat?threadId=t1&productId= with an empty productId.
     */
    data object Chat : SellaVelDestination("chat?threadId={threadId}&productId={productId}", "محادثة", Icons.AutoMirrored.Filled.Chat) {
        fun byThread(id: String) = "chat?threadId=$id&productId="
        fun byProduct(productId: String) = "chat?threadId=&productId=$productId"
    }
    data object Account : SellaVelDestination("account", "حسابي", Icons.Filled.Person)
    data object Favorites : SellaVelDestination("favorites", "المفضلة", Icons.Filled.Favorite)
    data object Login : SellaVelDestination("login", "دخول", Icons.Filled.Person)
    data object Registration : SellaVelDestination("registration", "حساب جديد", Icons.Filled.Person)
    /**
     * build puts the id into the {id} segment as given, with no encoding, so build("42") yields
     * product/42.
     */
    data object ProductDetail : SellaVelDestination("product/{id}", "تفاصيل", Icons.Filled.Home) {
        fun build(id: String) = "product/$id"
    }
    data object Profile : SellaVelDestination("profile/{userId}", "الملف", Icons.Filled.Person) {
        fun build(userId: String) = "profile/$userId"
    }
    /**
     * As with Profile, the userId is a path segment filled by build, so build("u7") gives
     * my_listings/u7.
     */
    data object MyListings : SellaVelDestination("my_listings/{userId}", "إعلاناتي", Icons.Filled.Home) {
        fun build(userId: String) = "my_listings/$userId"
    }
    data object Settings : SellaVelDestination("settings", "الإعدادات", Icons.Filled.Person)
    data object Legal : SellaVelDestination("legal", "القانونية", Icons.Filled.Home)
    data object Help : SellaVelDestination("help", "المساعدة", Icons.Filled.Person)
    data object EditProfile : SellaVelDestination("edit_profile", "تعديل الملف", Icons.Filled.Person)
    data object ForgotPassword : SellaVelDestination("forgot_password", "نسيت كلمة المرور", Icons.Filled.Lock)
    data object ResetPassword : SellaVelDestination("reset_password", "كلمة مرور جديدة", Icons.Filled.Lock)
    data object Notifications : SellaVelDestination("notifications", "الإشعارات", Icons.Filled.Home)
    data object QrCard : SellaVelDestination("qr_card", "بطاقة QR", Icons.Filled.Person)
    data object ExportData : SellaVelDestination("export_data", "تصدير بياناتي", Icons.Filled.Person)
    data object DeleteAccount : SellaVelDestination("delete_account", "حذف الحساب", Icons.Filled.Person)
    /**
     * build fills the {productId} segment. The Add icon is also used by PostAd.
     */
    data object EditListing : SellaVelDestination("edit_listing/{productId}", "تعديل الإعلان", Icons.Filled.Add) {
        fun build(productId: String) = "edit_listing/$productId"
    }
}
