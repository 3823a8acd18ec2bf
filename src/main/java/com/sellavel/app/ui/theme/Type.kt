package com.sellavel.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.unit.sp

import com.sellavel.app.R

/**
 * Downloadable Google Font provider (Play Services).
 */
private val GoogleFontProvider =
    GoogleFont.Provider(
        providerAuthority = "com.google.android.gms.fonts",
        providerPackage = "com.google.android.gms",
        certificates = R.array.com_google_android_gms_fonts_certs,
    )

/**
 * IBM Plex Sans Arabic, loaded through the provider above, in the four weights used by the app.
 */
private val SellaVelFontFamily =
    FontFamily(
        Font(googleFont = GoogleFont("IBM Plex Sans Arabic"), fontProvider = GoogleFontProvider, weight = FontWeight.Normal),
        Font(googleFont = GoogleFont("IBM Plex Sans Arabic"), fontProvider = GoogleFontProvider, weight = FontWeight.Medium),
        Font(googleFont = GoogleFont("IBM Plex Sans Arabic"), fontProvider = GoogleFontProvider, weight = FontWeight.SemiBold),
        Font(googleFont = GoogleFont("IBM Plex Sans Arabic"), fontProvider = GoogleFontProvider, weight = FontWeight.Bold),
    )

/**
 * Sizes and line heights follow the Material 3 type scale. Headline and title weights are raised
 * above the Material defaults. displayMedium and displaySmall are not set, so they keep the
 * Material defaults and don't use SellaVelFontFamily. Only displayLarge sets letterSpacing, so the
 * other styles leave it unspecified rather than taking the Material values. The font is downloaded
 * through Play Services, and until a weight arrives, or if it can't be fetched, text is drawn in a
 * fallback font.
 */
val Typography =
    Typography(
        displayLarge = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 57.sp,
            lineHeight = 64.sp,
            letterSpacing = (-0.25).sp,
        ),
        headlineLarge = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.SemiBold,  // SemiBold for headlines
            fontSize = 32.sp,
            lineHeight = 40.sp,
        ),
        headlineMedium = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 28.sp,
            lineHeight = 36.sp,
        ),
        headlineSmall = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 24.sp,
            lineHeight = 32.sp,
        ),
        titleLarge = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 22.sp,
            lineHeight = 28.sp,
        ),
        titleMedium = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.SemiBold,  // SemiBold for card titles
            fontSize = 16.sp,
            lineHeight = 24.sp,
        ),
        titleSmall = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        ),
        bodyLarge = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        ),
        bodyMedium = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        ),
        bodySmall = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        ),
        labelLarge = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        ),
        labelMedium = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        ),
        labelSmall = TextStyle(
            fontFamily = SellaVelFontFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        ),
    )
