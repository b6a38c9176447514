/*
 * Builds the sticker UI: a tray of the user's saved stickers with a store tab of packs, and a
 * full-screen dialog that turns a picked photo, GIF or video into a sticker. StickerTray owns the
 * tab, maker-dialog and delete-confirmation state. It loads stickers on first composition, and
 * either opens StickerMakerDialog or swaps in StickerStore. All data comes from the AppVm: the
 * composables read its stickers, packs and error, and they call its load, upload, send, add and
 * delete methods. StickerMakerDialog keeps the chosen bitmap, zoom and pan in local state and
 * turns them into a square pixel crop only when the user saves.
 */
package com.tormenix.iera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Maximum sticker slots in a user's tray.
const val STICKER_TRAY_MAX = 60

// Sticker size cap in bytes.
const val STICKER_MAX_BYTES = 400_000

// Animated-image loader for stickers, built once and shared by the whole
// tray. ImageDecoderDecoder on API 28+, GifDecoder on older devices.
@Composable
fun rememberAnimLoader(): ImageLoader {
    // The context is read here because LocalContext.current can only be read in composable code,
    // and the remember block below is not composable.
    val ctx = LocalContext.current
    // remember with no keys keeps one loader for as long as this call site stays in composition;
    // StickerTray and StickerStore each call this, so each holds its own instance.
    return remember {
        ImageLoader.Builder(ctx).components {
            // ImageDecoderDecoder relies on the platform ImageDecoder, which first ships with SDK
            // 28, to play animated images; GifDecoder covers GIFs on older devices.
            if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }.build()
    }
}

// Sticker maker: pick a photo → crop to a square (pinch/pan) → upload,
// or pick a video and turn its first seconds into an animated GIF sticker.
@Composable
fun StickerMakerDialog(vm: AppVm, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Null means no photo has been picked yet; a non-null bitmap switches the dialog from the pick
    // buttons to the crop viewport.
    val bmpS = remember { mutableStateOf<Bitmap?>(null) }; var bmp by bmpS
    // scale and off are the pinch zoom factor and the pan offset in pixels. They are applied to
    // the displayed image and later reversed to find the crop, and both reset when a new photo is
    // decoded.
    val scaleS = remember { mutableStateOf(1f) }; var scale by scaleS
    val offS = remember { mutableStateOf(Offset.Zero) }; var off by offS
    // busy shows the spinner and disables Save; msg holds the last error message and is shown
    // in place of vm.error when set. The sticker helpers write them through the state objects.
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val msgS = remember { mutableStateOf<String?>(null) }; var msg by msgS
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The viewport side in dp. viewPx is the same side in pixels, which is needed because gesture
    // offsets and bitmap sizes are in pixels; at density 2, viewPx is 600.
    val viewDp = 300
    val viewPx = with(density) { viewDp.dp.toPx() }

    // GetContent returns null when the picker is cancelled, so no work starts in that case.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        // A GIF of at most 400 KB is added as it is, with no crop; any other image is decoded,
        // downsampled to 2048 px, into bmp, with zoom and pan reset.
        msg = null
        StickerPhotoPickAction(scope, ctx, vm, msgS, busyS, onClose, bmpS, scaleS, offS)(uri)
    }

    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            // The first 3 seconds become a square GIF of at most 400 KB, added through the view
            // model; no crop is applied. Only success closes the dialog.
            pickVideoAndMakeSticker(vm, busyS, msgS, ctx, uri, onClose)
        }
    }

    // usePlatformDefaultWidth = false lets the column fill the whole screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = { onClose() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(ink).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(Str.t("make_a_sticker"), color = fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            // The bitmap is copied to a local val so the null check smart-casts; the save
            // coroutine keeps this bitmap even if bmp changes afterwards.
            val bitmap = bmp
            if (bitmap == null) {
                Button(
                    onClick = { pickPhoto.launch("image/*") },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = sent1)
                ) { Text(Str.t("photo_or_gif_from_gallery")) }
                Spacer(Modifier.height(10.dp))
                Button(
                    onClick = { pickVideo.launch("video/*") },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = sent2)
                ) { Text(Str.t("animated_sticker_from_a_short_video")) }
                Spacer(Modifier.height(10.dp))
                Text(Str.t("x_photos_are_cropped_to_a_square_videos_use_th"), color = muted, fontSize = 12.sp)
            } else {
                Text(Str.t("pinch_and_drag_to_crop"), color = muted, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // ── Square crop viewport ──
                Box(
                    Modifier.size(viewDp.dp).clip(RoundedCornerShape(16.dp)).background(panelHi).clipToBounds()
                        .pointerInput(Unit) {
                            // Zoom stays within 1-6× and pan is free; parts of the square left
                            // uncovered stay transparent. pointerInput(Unit) keeps one
                            // detector for the box's lifetime, which works because it writes to
                            // state rather than capturing values.
                            stickerTransformGestures(this, scaleS, offS)
                        }
                ) {
                    // The bitmap's short side fills the viewport at scale 1.
                    val fit = viewPx / minOf(bitmap.width, bitmap.height)
                    // requiredSize sets the image to bitmap size × fit, which can be larger than
                    // the 300dp box; the box clips the overflow. For example, a 1200×800 bitmap
                    // with viewPx 600 gives fit 0.75 and a 900×600 px image, so 150 px hang off
                    // each side.
                    Image(
                        bitmap.asImageBitmap(), null,
                        Modifier.align(Alignment.Center)
                            .requiredSize(
                                with(density) { (bitmap.width * fit).toDp() },
                                with(density) { (bitmap.height * fit).toDp() }
                            )
                            .graphicsLayer {
                                // graphicsLayer scales about the image centre, its default origin,
                                // and then translates by the pan. That is why the crop math
                                // divides off by the combined factor k.
                                scaleX = scale
                                scaleY = scale
                                translationX = off.x
                                translationY = off.y
                            },
                        contentScale = ContentScale.FillBounds
                    )
                }
                Spacer(Modifier.height(14.dp))
                Button(
                    onClick = {
                        scope.launch {
                            msg = null
                            try {
                                // The viewport square is baked into a 512×512 WebP of at most
                                // 400 KB with the same cover-fit, zoom and pan as the view, then
                                // added; only success closes the dialog, on failure the crop
                                // screen stays so the user can try again.
                                cropAndAddSticker(vm, busyS, bitmap, viewPx, scaleS, offS, msgS, onClose)
                            } catch (e: Exception) {
                                msg = e.message
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = green)
                ) { Text(Str.t("save_sticker")) }
                // Clearing bmp returns to the pick buttons; scale and off are reset when the next
                // photo is decoded.
                TextButton(onClick = { bmp = null }) { Text(Str.t("choose_another")) }
            }
            if (busy) {
                Spacer(Modifier.height(12.dp))
                CircularProgressIndicator(Modifier.size(28.dp))
            }
            (msg ?: vm.error)?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp)
            }
            // weight(1f) takes up the leftover height, which pushes the Close button to the bottom
            // of the full-screen column.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { onClose() }) { Text(Str.t("close")) }
        }
    }
}

// Sticker tray: your saved stickers (tap to send, hold to remove) plus a
// tile to make a new one, and a Store tab with sticker packs.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StickerTray(vm: AppVm, modifier: Modifier = Modifier) {
    val loader = rememberAnimLoader()
    var showMaker by remember { mutableStateOf(false) }
    // Holds the sticker waiting for delete confirmation; while it is non-null, the AlertDialog is
    // shown.
    var pendingDelete by remember { mutableStateOf<Sticker?>(null) }
    // Only the exact string "store" selects the store; any other value shows the sticker grid.
    var tab by remember { mutableStateOf("mine") }   // "mine" | "store"
    // The Unit key runs loadStickers once each time the tray enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadStickers() }

    // ── Photo → square-crop → upload ──
    if (showMaker) StickerMakerDialog(vm) { showMaker = false }

    // Confirm deletes the sticker and then clears pendingDelete; dismissing or cancelling only
    // clears it and leaves the sticker in place.
    pendingDelete?.let { s ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = { vm.deleteSticker(s); pendingDelete = null }
                ) { Text(Str.t("remove"), color = Color(0xFFE06060)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text(Str.t("cancel")) } },
            title = { Text(Str.t("delete_sticker")) },
        )
    }

    Column(modifier.background(panelLo), horizontalAlignment = Alignment.Start) {
        // ── My Stickers / Store tabs ──
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selecting Store loads packs only while vm.packs is null, so they are fetched once
            // and later taps reuse them.
            listOf("mine" to Str.t("my_stickers"), "store" to Str.t("store")).forEach { (key, label) ->
                val selected = tab == key
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp))
                        .background(if (selected) sent2 else panel)
                        .combinedClickable(onClick = { tab = key; if (key == "store" && vm.packs == null) vm.loadPacks() })
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) { Text(label, color = fg, fontSize = 13.sp) }
            }
        }

        // return@Column ends the column's content early, so the count and the grid are skipped on
        // the Store tab.
        if (tab == "store") {
            StickerStore(vm, Modifier.fillMaxWidth().weight(1f))
            return@Column
        }
        // Passes the current sticker count and STICKER_TRAY_MAX as the named arguments n and max.
        Text(Str.t("my_stickers_n", "n" to "${vm.stickers.size}", "max" to "$STICKER_TRAY_MAX"),
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = muted, fontSize = 12.sp)
        // Adaptive cells fit as many ~84dp stickers per row as the width allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(84.dp),
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 8.dp)
        ) {
            // Header tile: add a new sticker.
            item {
                // The + tile is always the first cell and is not counted in the sticker total;
                // tapping it opens StickerMakerDialog.
                Box(
                    Modifier.padding(5.dp).aspectRatio(1f).clip(RoundedCornerShape(10.dp))
                        .background(panel).border(1.dp, sent2.copy(alpha = .5f), RoundedCornerShape(10.dp))
                        .clickable { showMaker = true },
                    contentAlignment = Alignment.Center
                ) { Text("+", color = fg, fontSize = 28.sp) }
            }
            // Keying by id ties each tile to its sticker when the list changes; lazy-grid keys
            // must be unique, so ids must not repeat.
            items(vm.stickers, key = { it.id }) { s ->
                Box(
                    Modifier.padding(5.dp).aspectRatio(1f).clip(RoundedCornerShape(10.dp))
                        .background(panelHi)
                        .combinedClickable(
                            onClick = SendStickerAction(vm, s),                 // tap = send
                            onLongClick = { pendingDelete = s },   // hold = remove
                            onLongClickLabel = "Remove sticker"
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The tray's animated loader lets GIF and other animated stickers play inside
                    // the tile.
                    AsyncImage(
                        model = mediaUrl(s.mediaUrl), modifier = Modifier.size(68.dp), contentScale = ContentScale.Fit,
                        imageLoader = loader, contentDescription = "sticker",
                    )
                }
            }
        }
    }
}

// Store tab: sticker packs. Tap a pack to preview it; "Add" adds the whole
// pack to your tray.
@Composable
fun StickerStore(vm: AppVm, modifier: Modifier = Modifier) {
    // This is a separate loader from rememberAnimLoader, so pack previews can animate too.
    val loader = rememberAnimLoader()
    // Holds the id of the single expanded pack, or null; opening another pack collapses the one
    // that was open.
    val open = remember { mutableStateOf<String?>(null) }
    // null means the packs have not loaded yet; an empty list means there are none.
    val packs = vm.packs
    Column(modifier.padding(horizontal = 12.dp)) {
        when {
            packs == null -> Text(Str.t("loading_sticker_packs"), Modifier.padding(vertical = 10.dp), color = muted, fontSize = 13.sp)
            packs.isEmpty() -> Text(Str.t("no_sticker_packs_yet_new_packs_arrive_with_u"), Modifier.padding(vertical = 10.dp), color = muted, fontSize = 13.sp)
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Items are addressed by index with no keys, so any per-item state follows the
                // position in the list.
                items(packs.size) { i ->
                    val pk = packs[i]
                    Column(
                        Modifier.padding(bottom = 10.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(panel).padding(10.dp)
                    ) {
                        // Pack header — tap to expand the preview.
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { open.value = if (open.value == pk.id) null else pk.id },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The arrow shows whether this pack is the open one. Tapping the
                            // header toggles it; the pack's stickers arrive with the packs.
                            Text(if (open.value == pk.id) "▾" else "▸", color = muted, fontSize = 14.sp, modifier = Modifier.padding(end = 6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                                Text(pk.name, color = fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // The ANIMATED badge appears only when the pack holds an animated
                                // sticker.
                                if (pk.stickers.any { it.animated }) {
                                    Spacer(Modifier.width(6.dp))
                                    Text("✨ ANIMATED", color = sent2, fontSize = 9.sp,
                                        modifier = Modifier.background(sent2.copy(alpha = .15f), RoundedCornerShape(5.dp))
                                            .padding(horizontal = 5.dp, vertical = 1.dp))
                                }
                            }
                            // Once pk.added is true, the button turns grey and its click is
                            // disabled, so addPack runs only for packs not yet added.
                            Text(
                                if (pk.added) Str.t("x_added") else Str.t("add"),
                                color = if (pk.added) muted else green, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                    .background(if (pk.added) panelHi else green.copy(alpha = .15f))
                                    .clickable(enabled = !pk.added) { vm.addPack(pk) }
                                    .padding(horizontal = 10.dp, vertical = 6.dp)
                            )
                        }
                        // Expanded preview grid.
                        if (open.value == pk.id) {
                            val packItems = pk.stickers
                            // A loading line shows until the pack's items arrive. The inner grid
                            // sits inside a LazyColumn, so it needs the 180dp height cap, because
                            // a lazy grid cannot measure under the unbounded height that a
                            // scrolling parent gives. It scrolls itself, so rows past the cap can
                            // be seen, and a drag past its end moves the outer list.
                            if (packItems == null) Text(Str.t("x_loading"), color = muted, fontSize = 12.sp)
                            else LazyVerticalGrid(
                                columns = GridCells.Adaptive(64.dp),
                                modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp)
                            ) {
                                // Each preview shows the sticker's own media url.
                                items(packItems.size) { j ->
                                    AsyncImage(model = mediaUrl(packItems[j].mediaUrl), modifier = Modifier.padding(4.dp).size(56.dp),
                                        contentScale = ContentScale.Fit, imageLoader = loader, contentDescription = "pack sticker")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
