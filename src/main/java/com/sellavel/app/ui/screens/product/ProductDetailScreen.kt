/*
 * The screen asks the view model to load the listing for productId. Once a product with an id
 * arrives, it records the recently-viewed entry and fetches the seller's other ads, then the
 * similar listings, in that order. The Scaffold shows a spinner or a not-found message until a
 * product exists, and after that a LazyColumn of sections. The top bar holds favorite, share and
 * report, and the bottom bar passes the screen's flags and callbacks to ProductDetailActions.
 * Report results travel from vm.submitState to a snackbar and then to acknowledgeSubmit, and the
 * delete and report dialogs are driven by local flags outside the Scaffold.
 */
package com.sellavel.app.ui.screens.product

import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.sellavel.app.R
import com.sellavel.app.data.model.DealStatus
import com.sellavel.app.data.model.Product
import com.sellavel.app.di.LocalAppContainer
import com.sellavel.app.ui.components.ProductCard
import com.sellavel.app.ui.components.ReportDialog
import com.sellavel.app.ui.components.rememberTranslatedText
import com.sellavel.app.ui.screens.search.formatPrice
import com.sellavel.app.ui.viewmodel.ProductDetailViewModel
import com.sellavel.app.ui.viewmodel.sellaVelViewModel

/**
 * One listing: its images, header, specs, description, approximate location, deal request, seller,
 * the seller's other listings and similar ones; the owner's or the buyer's actions at the bottom.
 * Opening it records the view (the view model) and the recently-viewed entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailScreen(
    productId: String,
    onBack: () -> Unit,
    onOpenThread: (String) -> Unit,
    onOpenSeller: (String) -> Unit,
    onOpenProduct: (String) -> Unit,
    onOpenEdit: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // The factory lambda builds the view model from the container's repositories. The screen's
    // data all comes from the flows collected below.
    val vm = sellaVelViewModel {
        ProductDetailViewModel(container.productRepository, container.chatRepository, container.authRepository,
            container.reportsRepository, container.dealRepository)
    }
    val product by vm.product.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val isFavorite by vm.isFavorite.collectAsState()
    val deal by vm.deal.collectAsState()
    val submitState by vm.submitState.collectAsState()
    // started tells "not yet asked to load" apart from "loaded and nothing found". Before the
    // first effect runs, product is null and isLoading may be false, so without this flag the
    // not-found text could flash before the spinner.
    var started by remember { mutableStateOf(false) }
    LaunchedEffect(productId) {
        vm.load(productId)
        // started is set only after vm.load returns. From then on, a null product with isLoading
        // false means not found.
        started = true
    }

    // The MutableState object itself is kept, not a delegated value, because SellerOtherAdsItem
    // receives the state and reads its current list.
    val sellerOtherAds = remember { mutableStateOf(emptyList<Product>()) }
    var similar by remember { mutableStateOf(emptyList<Product>()) }
    val loadedId = product?.id
    // The effect is keyed on the product's id rather than the product. A new product object with
    // the same id does not re-run it, and while product is null the effect starts and returns at
    // once.
    LaunchedEffect(loadedId) {
        val p = product ?: return@LaunchedEffect
        // The view is recorded only for a signed-in user. With no current user id, nothing is
        // marked.
        container.authRepository.currentUserId?.let { container.recentlyViewedRepository.markViewed(it, p) }
        // The seller's ads must be fetched before the similar listings, because the filter below
        // uses them. For example, if listing B shows up in both results, it appears only in the
        // seller's row.
        sellerOtherAds.value = container.productRepository.findSellerOtherAds(p.sellerId, p.id)
        similar = container.productRepository.findSimilarProducts(p.categoryId, p.id)
            .filter { s -> sellerOtherAds.value.none { it.id == s.id } }
    }

    // On Main, so the launched calls that navigate (chat, delete) resume on the main thread whatever
    // dispatcher the composition's effects use (compose tests give them an unconfined one).
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val snackbar = remember { SnackbarHostState() }
    // These strings are read during composition because stringResource cannot be called inside the
    // effect's coroutine.
    val reportSuccess = stringResource(R.string.snackbar_report_success)
    val reportFailed = stringResource(R.string.snackbar_report_failed)
    // The snackbar runs in the screen's scope: acknowledging changes this effect's key, which would
    // cancel a snackbar shown from inside it.
    LaunchedEffect(submitState) {
        // Only Success and Failure produce a message. Any other state returns early and is not
        // acknowledged.
        val message = when (submitState) {
            ProductDetailViewModel.SubmitState.Success -> reportSuccess
            is ProductDetailViewModel.SubmitState.Failure -> reportFailed
            else -> return@LaunchedEffect
        }
        scope.launch { snackbar.showSnackbar(message) }
        // Acknowledging moves submitState away from Success or Failure. Otherwise a second report
        // with the same outcome would leave the key unchanged, and no snackbar would show.
        vm.acknowledgeSubmit()
    }
    // This flag and the two below are MutableState objects so that ProductDetailActions can read
    // and set them from the bottom bar.
    val showDeleteDialog = remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    val isTogglingReserved = remember { mutableStateOf(false) }
    val isStartingChat = remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // The owner check is false while the product is null. It is true only when the listing's
    // sellerId equals the current user id.
    val isOwner = product != null && product?.sellerId == container.authRepository.currentUserId

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_cd))
                    }
                },
                actions = {
                    val p = product ?: return@TopAppBar
                    if (!isOwner) {
                        // Favorite is offered only to viewers who do not own the listing. The
                        // filled red heart reflects the view model's isFavorite.
                        IconButton(onClick = { vm.toggleFavorite() }) {
                            Icon(
                                if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                                contentDescription = stringResource(R.string.save_favorite),
                                tint = if (isFavorite) Color.Red else colors.onSurface,
                            )
                        }
                    }
                    IconButton(onClick = {
                        val text = context.getString(R.string.product_share_text, p.title, "${formatPrice(p.price)} ${p.currencySymbol}")
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        context.startActivity(Intent.createChooser(send, context.getString(R.string.product_share_chooser)))
                    }) { Icon(Icons.Outlined.Share, contentDescription = stringResource(R.string.share)) }
                    if (!isOwner) {
                        // Reporting is hidden from the owner. Tapping only opens the dialog, and
                        // the submission happens in ReportDialog's onSubmit.
                        IconButton(onClick = { showReport = true }) {
                            Icon(Icons.Outlined.Flag, contentDescription = stringResource(R.string.menu_report_listing))
                        }
                    }
                },
            )
        },
        bottomBar = {
            val p = product ?: return@Scaffold
            ProductDetailActions(
                isOwner, colors.primary, scope, vm, onOpenThread, onOpenEdit, p, container,
                stringResource(R.string.detail_action_edit), isTogglingReserved,
                stringResource(R.string.detail_action_unreserve), stringResource(R.string.detail_action_reserve),
                showDeleteDialog, stringResource(R.string.detail_action_delete_cd), isStartingChat,
                stringResource(R.string.btn_chat),
            )()
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val p = product
        // With no product, the spinner shows before the load starts or while it is loading. The
        // not-found text shows only after a finished load that left product null.
        if (p == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (!started || isLoading) CircularProgressIndicator()
                else Text(stringResource(R.string.product_not_found), style = MaterialTheme.typography.titleMedium)
            }
            return@Scaffold
        }
        // This text is read once and shared by the header and the specs items.
        val negotiableText = stringResource(R.string.product_negotiable_text)
        // Passing the Scaffold padding as contentPadding lets the list scroll under the bars while
        // its first and last items stay clear of them.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = padding) {
            item { ProductImages(p) }
            item {
                with(ProductDetailHeaderItem(p, colors.primary, colors.surfaceVariant, negotiableText,
                    stringResource(R.string.product_views_suffix))) { Content() }
            }
            item {
                with(ProductDetailSpecsItem(p, negotiableText, colors.primary, stringResource(R.string.product_spec_basic),
                    colors.primary)) { Content() }
            }
            // A blank description leaves out the whole section, title included. The same applies
            // to the location section below.
            if (p.description.isNotBlank()) item {
                Section(stringResource(R.string.description)) {
                    Text(rememberTranslatedText("description", p.description), style = MaterialTheme.typography.bodyLarge)
                }
            }
            if (p.isCommercial) item {
                Section(stringResource(R.string.product_commercial_badge)) {
                    Text(stringResource(R.string.product_widerruf_caption), style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant)
                }
            }
            if (p.locationCity.isNotBlank()) item {
                Section(stringResource(R.string.product_approx_location)) {
                    Text(rememberTranslatedText("city", p.locationCity), style = MaterialTheme.typography.bodyLarge)
                    Text(stringResource(R.string.product_location_privacy), style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant)
                }
            }
            // The deal request is the buyer's: a signed-in viewer who does not own the listing.
            if (!isOwner && container.authRepository.currentUserId != null) item {
                // A null deal, or a deal with any status other than pending or confirmed, shows
                // the request button.
                DealRequestCard(deal?.status, onRequest = { vm.requestDealClose() }, onCancel = { vm.cancelDealClose() })
            }
            item {
                // The returned content is invoked with this LazyItemScope.
                SellerCardItem(p, stringResource(R.string.seller), onOpenSeller, colors.surface, colors.outlineVariant,
                    colors.primary, colors.surfaceVariant, colors.onSurfaceVariant, colors.primary)(this)
            }
            // The state object is passed rather than its value, so the item shows the list once
            // the effect above fills it.
            item { SellerOtherAdsItem(colors.primary, onOpenProduct, sellerOtherAds)(this) }
            // The similar row appears only when the filtered list is non-empty.
            if (similar.isNotEmpty()) item {
                Column(Modifier.padding(vertical = 12.dp)) {
                    Text(stringResource(R.string.similar_listings_title), style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold, color = colors.primary,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // LazyRow keys must be unique, so ids in similar must not repeat.
                        items(similar, key = { it.id }) { s ->
                            ProductCard(s, onClick = { onOpenProduct(s.id) }, modifier = Modifier.width(160.dp))
                        }
                    }
                }
            }
        }
    }

    if (showDeleteDialog.value) {
        // The id is captured when the dialog composes, and a null id makes confirm only close the
        // dialog.
        val id = product?.id
        // Confirm closes the dialog first. It then deletes in the Main-bound scope and calls
        // onDeleted only when deleteProduct returns true, so a failed delete stays on the screen.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text(stringResource(R.string.detail_delete_dialog_title)) },
            text = { Text(stringResource(R.string.detail_delete_dialog_body)) },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = false
                    if (id != null) scope.launch { if (container.productRepository.deleteProduct(id)) onDeleted() }
                }) { Text(stringResource(R.string.detail_action_delete), color = Color.Red) }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Submitting forwards the reason and description to the view model and closes the dialog. The
    // outcome comes back through submitState and the snackbar effect.
    if (showReport) {
        ReportDialog(
            title = R.string.report_listing_title,
            body = R.string.report_listing_body,
            onSubmit = { reason, description -> vm.submitReportListing(reason, description); showReport = false },
            onDismiss = { showReport = false },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProductImages(product: Product) {
    val urls = product.imageUrls
    // The same 300dp box with a surfaceVariant background serves as the empty placeholder and as
    // the pager's frame, so the layout height does not change with the image count.
    val modifier = Modifier.fillMaxWidth().height(300.dp).background(MaterialTheme.colorScheme.surfaceVariant)
    if (urls.isEmpty()) {
        Box(modifier)
        return
    }
    // The page count lambda reads urls.size, so the pager has one page per image URL.
    val pager = rememberPagerState { urls.size }
    HorizontalPager(state = pager, modifier = modifier) { page ->
        AsyncImage(model = urls[page], contentDescription = stringResource(R.string.product_image_cd),
            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // Each section uses 16dp side padding and 10dp vertical padding, with 6dp between the title
    // and the content.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        content()
    }
}

/** The buyer's close-deal request: ask, or while pending cancel, or the confirmed state. */
@Composable
private fun DealRequestCard(status: String?, onRequest: () -> Unit, onCancel: () -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth().padding(16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Statuses are compared as raw strings. Null or any unrecognized value falls through
            // to the request branch.
            when (status) {
                DealStatus.PENDING.raw -> {
                    Text(stringResource(R.string.deal_pending_label), fontWeight = FontWeight.Bold)
                    OutlinedButton(onClick = onCancel) { Text(stringResource(R.string.deal_cancel_request_cta)) }
                }
                DealStatus.CONFIRMED.raw -> Text(stringResource(R.string.deal_confirmed_label), fontWeight = FontWeight.Bold)
                else -> {
                    Text(stringResource(R.string.deal_request_close_title), fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.deal_request_close_subtitle), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Button(onClick = onRequest) { Text(stringResource(R.string.deal_request_close_cta)) }
                }
            }
        }
    }
}

