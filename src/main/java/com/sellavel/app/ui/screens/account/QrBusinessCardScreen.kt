package com.sellavel.app.ui.screens.account

import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import com.sellavel.app.R
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.SellaVelTopBar
import com.sellavel.app.ui.components.SellerStatsCard
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/** Where a user's public profile is shown on the web; the card's QR code and shared link point here. */
internal const val PROFILE_LINK_BASE = "https://sellavel.app/profile/"

/** The signed-in user's card: their name, a QR code of their profile link, their stats, and copy/share of the link. */
@Composable
fun QrBusinessCardScreen(onBack: () -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val vm = sellaVelViewModel { QrCardViewModel(container.sellerStatsRepository, container.authRepository) }
    val user by container.authRepository.currentUser.collectAsState()
    val stats by vm.stats.collectAsState()
    val uid = user?.id.orEmpty()
    val link = PROFILE_LINK_BASE + uid
    val qr = remember(link) { qrBitmap(link) }
    val copied = stringResource(R.string.qr_card_copied)
    val chooserTitle = stringResource(R.string.qr_card_share_chooser)

    LaunchedEffect(uid) { if (uid.isNotEmpty()) vm.loadStats(uid) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SellaVelTopBar(title = stringResource(R.string.qr_card_title), onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = stringResource(R.string.qr_card_image_cd),
                    filterQuality = FilterQuality.None,
                    modifier = Modifier.padding(12.dp).size(220.dp),
                )
            }
            Text(user?.name.orEmpty(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.qr_card_hint), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            val current = stats
            if (current == null) {
                Text(stringResource(R.string.qr_card_loading_stats), style = MaterialTheme.typography.bodySmall)
            } else {
                SellerStatsCard(
                    listingsCount = current.listingsCount,
                    followersCount = current.followersCount,
                    listingsLabel = stringResource(R.string.qr_card_stat_listings),
                    followersLabel = stringResource(R.string.qr_card_stat_followers),
                    modifier = Modifier.fillMaxWidth(),
                    accent = MaterialTheme.colorScheme.primary,
                )
            }
            Text(link, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = {
                    clipboard.setText(AnnotatedString(link))
                    Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
                }) {
                    Icon(Icons.Default.ContentCopy, contentDescription = null)
                    Text(stringResource(R.string.qr_card_copy_link), modifier = Modifier.padding(start = 8.dp))
                }
                OutlinedButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                    context.startActivity(Intent.createChooser(send, chooserTitle))
                }) {
                    Icon(Icons.Default.Share, contentDescription = null)
                    Text(stringResource(R.string.qr_card_share), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/** [text] as a black-on-white QR code, one pixel per module plus zxing's quiet zone. */
private fun qrBitmap(text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
