/*
 * Builds the action bar shown under a product's details, picking owner controls or a single chat
 * button for everyone else. The owner gets edit, reserve/unreserve and delete buttons in one row.
 * Shared MutableState flags mark work as busy, which disables the matching button while a launched
 * coroutine runs. Delete only raises a dialog flag for the caller to act on.
 */
package com.sellavel.app.ui.screens.product

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.sellavel.app.data.model.Product
import com.sellavel.app.di.AppContainer
import com.sellavel.app.ui.viewmodel.ProductDetailViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every input comes in through the constructor, and the labels arrive as ready-made strings. The
 * MutableState fields belong to the caller, so writes made here also recompose anything else that
 * reads them.
 */
class ProductDetailActions(
    private val isOwner: Boolean,
    private val emeraldMain: Color,
    private val scope: CoroutineScope,
    private val vm: ProductDetailViewModel,
    private val onOpenThread: (String) -> Unit,
    private val onEdit: (String) -> Unit,
    private val product: Product,
    private val container: AppContainer,
    private val actionEdit: String,
    private val isTogglingReserved: MutableState<Boolean>,
    private val actionUnreserve: String,
    private val actionReserve: String,
    private val showDeleteDialog: MutableState<Boolean>,
    private val actionDeleteCd: String,
    private val isStartingChat: MutableState<Boolean>,
    private val btnChat: String
) {
    /**
     * Declaring invoke as an operator lets a composable render the bar by calling the instance
     * like a function.
     */
    @Composable
    operator fun invoke() {
        // isOwner is fixed when the instance is built, so showing the other layout needs a new
        // instance.
        if (isOwner) {
            Row(
                modifier = Modifier
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Weights split the width left after the fixed 56dp delete button and two 12dp
                // gaps: if 250dp remains, edit gets 100dp and reserve gets 150dp.
                OutlinedButton(
                    onClick = {
                        onEdit(product.id)
                    },
                    modifier = Modifier.weight(1f).height(56.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.5.dp, emeraldMain)
                ) { editButtonContent(emeraldMain, actionEdit) }
                // The container colour follows product.isReserved as read in this composition:
                // gray when reserved, emerald otherwise.
                Button(
                    onClick = {
                        // Ignore taps while a reservation toggle is already running
                        if (!isTogglingReserved.value) {
                            // The flag is set before launching, so a second tap that lands before
                            // recomposition disables the button cannot start another toggle.
                            isTogglingReserved.value = true
                            // The same flag is handed to toggleReservation, and the button stays
                            // disabled until that flag is false again.
                            scope.launch { toggleReservation(container, product, vm, isTogglingReserved) }
                        }
                    },
                    enabled = !isTogglingReserved.value,
                    modifier = Modifier.weight(1.5f).height(56.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (product.isReserved) Color.Gray else emeraldMain
                    )
                ) { reserveButtonContent(product, actionUnreserve, actionReserve) }
                // Nothing is deleted here; the tap only sets the caller-owned dialog flag.
                OutlinedButton(
                    onClick = { showDeleteDialog.value = true },
                    modifier = Modifier.size(56.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Red),
                    border = BorderStroke(1.5.dp, Color.Red),
                    contentPadding = PaddingValues(0.dp)
                ) { deleteButtonContent(actionDeleteCd) }
            }
        } else {
            Button(
                onClick = {
                    if (!isStartingChat.value) {
                        // Same guard as the reserve button: the flag is set first so repeated taps
                        // launch only one chat request.
                        isStartingChat.value = true
                        // openChatThread receives the flag, so the chat button stays disabled
                        // until that flag is cleared.
                        scope.launch { openChatThread(vm, onOpenThread, isStartingChat) }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp).height(60.dp),
                enabled = !isStartingChat.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = emeraldMain)
            ) { chatButtonContent(btnChat, isStartingChat) }
        }
    }
}
