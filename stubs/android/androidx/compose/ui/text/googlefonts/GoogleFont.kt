// Stand-in for Compose Google Fonts (androidx.compose.ui:ui-text-google-fonts), whose download
// through the Play Services font provider does not exist on this build's host: Font(googleFont, ...)
// loads a copy of a local font shipped in the app's assets as "fonts/<Google font name>.ttf".
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.annotation.ArrayRes
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

/** A font named as Google Fonts names it. */
class GoogleFont(internal val name: String) {

    /** The font provider the app names; the stand-in does not contact it. */
    class Provider(
        providerAuthority: String,
        providerPackage: String,
        @ArrayRes certificates: Int,
    )
}

fun Font(googleFont: GoogleFont, fontProvider: GoogleFont.Provider, weight: FontWeight): Font =
    AssetGoogleFont(googleFont, weight)

private class AssetGoogleFont(
    val googleFont: GoogleFont,
    override val weight: FontWeight,
) : AndroidFont(FontLoadingStrategy.Blocking, AssetTypefaceLoader, FontVariation.Settings()) {
    override val style: FontStyle = FontStyle.Normal
}

private object AssetTypefaceLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface {
        font as AssetGoogleFont
        val typeface = Typeface.createFromAsset(context.assets, "fonts/${font.googleFont.name}.ttf")
        // One file serves every weight; from API 28 the platform can draw it at the requested one.
        return if (Build.VERSION.SDK_INT >= 28) Typeface.create(typeface, font.weight.weight, false) else typeface
    }

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface = loadBlocking(context, font)
}
