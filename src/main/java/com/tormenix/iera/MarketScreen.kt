/*
 * Shows a marketplace: a header, a search field, governorate and category filter chips, and a list
 * of listings, plus a form for posting a new listing. The search text and filters live on the view
 * model (marketQ, marketGov, marketCat), and each search submit or filter pick calls
 * vm.loadMarket(); the list is read back from vm.marketItems. MarketScreen swaps itself for
 * MarketPostScreen while its local showPost flag is set. The form keeps its fields in local state,
 * and only the photo goes through the view model (marketUploadPhoto, marketPhotoUrl). MktGovs and
 * MktCats map stored slugs to string keys, and both the labels and the dropdown choices come from
 * them.
 */
package com.tormenix.iera

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Accent for selected chips, prices, filled buttons and the publish button.
 */
val MktGreen = Color(0xFF00A884)
/**
 * Each pair is a slug, which is what gets stored and compared with listing.gov and vm.marketGov,
 * followed by the string key passed to Str.t. The list order is the order of the dropdown entries.
 */
val MktGovs = listOf(
    "cairo" to "gov_cairo", "giza" to "gov_giza", "alex" to "gov_alex",
    "dakahlia" to "gov_dakahlia", "red_sea" to "gov_red_sea", "beheira" to "gov_beheira",
    "fayoum" to "gov_fayoum", "gharbia" to "gov_gharbia", "ismailia" to "gov_ismailia",
    "monufia" to "gov_monufia", "minya" to "gov_minya", "qalyubia" to "gov_qalyubia",
    "new_valley" to "gov_new_valley", "suez" to "gov_suez", "aswan" to "gov_aswan",
    "assiut" to "gov_assiut", "beni_suef" to "gov_beni_suef", "port_said" to "gov_port_said",
    "damietta" to "gov_damietta", "sharqia" to "gov_sharqia", "south_sinai" to "gov_south_sinai",
    "kafr_el_sheikh" to "gov_kafr_el_sheikh", "matrouh" to "gov_matrouh", "luxor" to "gov_luxor",
    "qena" to "gov_qena", "north_sinai" to "gov_north_sinai", "sohag" to "gov_sohag",
)
/**
 * Category slugs and their string keys, in the same shape and with the same uses as MktGovs.
 */
val MktCats = listOf(
    "electronics" to "cat_electronics", "phones" to "cat_phones", "cars" to "cat_cars",
    "property" to "cat_property", "furniture" to "cat_furniture", "clothes" to "cat_clothes",
    "services" to "cat_services", "other" to "cat_other",
)

/**
 * A null or blank slug gives "" so callers can swap in a placeholder with ifBlank. A known slug
 * gives its translated label, for example "giza" gives Str.t("gov_giza"). An unknown slug is
 * returned as it stands.
 */
fun mktLabel(pairs: List<Pair<String, String>>, slug: String?): String {
    if (slug.isNullOrBlank()) return ""
    return pairs.find { it.first == slug }?.second?.let { Str.t(it) } ?: slug
}
/**
 * Prices are held in hundredths, so the value is divided by 100 before formatting. A null price
 * gives "".
 */
fun mktMoney(p: Long?): String {
    if (p == null) return ""
    val e = p.toDouble() / 100.0
    // Whole amounts get no decimals, and both formats group digits using the default locale. For
    // example, 250000 becomes 2500.0 and prints as "2,500", while 12345 becomes 123.45 and prints
    // as "123.45".
    val body = if (e % 1.0 == 0.0) "%,d".format(e.toLong()) else "%,.2f".format(e)
    return "$body ${Str.t("market_cur")}"
}

/**
 * A 999.dp radius is larger than any chip's height, so both ends come out fully round. The clip
 * comes before clickable so the ripple stays inside the pill, and the padding comes after it so
 * the padded area can also be tapped.
 */
@Composable
fun MktChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(999.dp))
            .border(1.dp, if (selected) MktGreen else Th.panelHi, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(label, color = if (selected) MktGreen else fg, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Draws one listing as a row with a thumbnail, a text column and action buttons, followed by a
 * 1.dp divider.
 */
@Composable
fun MarketRow(vm: AppVm, l: MarketListing) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The photo is read once into a local, so the null check covers the same value that is
        // passed to mediaUrl.
        val photo = l.photo
        if (photo != null) {
            AsyncImage(
                model = mediaUrl(photo), contentDescription = null,
                modifier = Modifier.size(76.dp).clip(RoundedCornerShape(9.dp))
                    .border(1.dp, Th.panelHi, RoundedCornerShape(9.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The empty placeholder has the same size and shape as the photo, so the text column
            // lines up across rows whether or not a photo exists.
            Box(
                Modifier.size(76.dp).clip(RoundedCornerShape(9.dp))
                    .background(Th.panelLo)
                    .border(1.dp, Th.panelHi, RoundedCornerShape(9.dp)),
            )
        }
        Spacer(Modifier.width(11.dp))
        // weight(1f) gives the text column all the width left over, which keeps the buttons pinned
        // to the end.
        Column(Modifier.weight(1f)) {
            Text(l.title, color = fg, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // With no price, both the price line and its spacer are skipped.
            if (l.price != null) {
                Spacer(Modifier.height(3.dp))
                Text(mktMoney(l.price), color = MktGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // Joins the governorate label, the category label and the seller name, and drops the
            // blank ones. For example, gov "giza", cat null and a seller name give "<Giza label> ·
            // <name>".
            val meta = listOf(mktLabel(MktGovs, l.gov), mktLabel(MktCats, l.cat), l.sellerName ?: "")
                .filter { it.isNotBlank() }.joinToString(" · ")
            // When all three parts are blank, the line and its spacer are left out.
            if (meta.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(meta, color = muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(9.dp))
        // The poster's own listings get Sold and Remove buttons keyed by listing id. Other
        // listings get a Chat button that passes the sellerId.
        if (l.mine) {
            Column(horizontalAlignment = Alignment.End) {
                MktSmallBtn(Str.t("market_sold"), outlined = false) { vm.marketSetSold(l.id) }
                Spacer(Modifier.height(6.dp))
                MktSmallBtn(Str.t("market_remove"), outlined = true) { vm.marketRemoveItem(l.id) }
            }
        } else {
            MktSmallBtn(Str.t("market_chat"), outlined = false) { vm.marketChat(l.sellerId) }
        }
    }
    // The divider is emitted outside the Row, so each list item is made of a row plus a divider.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Th.panelHi))
}

/**
 * An outlined button gets a border and foreground text. A filled button gets a green background
 * and dark text. The choice between them is applied through then().
 */
@Composable
fun MktSmallBtn(text: String, outlined: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(8.dp))
            .then(if (outlined) Modifier.border(1.dp, Th.panelHi, RoundedCornerShape(8.dp)) else Modifier.background(MktGreen))
            .clickable(onClick = onClick).padding(horizontal = 11.dp, vertical = 7.dp),
    ) {
        Text(text, color = if (outlined) fg else Color(0xFF04120E), fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * The three flags are remembered local UI state. They survive recomposition but reset once the
 * screen leaves composition.
 */
@Composable
fun MarketScreen(vm: AppVm) {
    var govMenu by remember { mutableStateOf(false) }
    var catMenu by remember { mutableStateOf(false) }
    var showPost by remember { mutableStateOf(false) }

    // Runs once per entry into composition, and only loads when the list is empty, so earlier
    // results and filters are kept when the screen reopens. It sits above the early return and
    // stays composed while the form is shown, so closing the form does not trigger it again.
    LaunchedEffect(Unit) { if (vm.marketItems.isEmpty()) vm.loadMarket() }

    // The early return replaces the whole screen with the form, so the header and the list are not
    // composed while it is open.
    if (showPost) {
        MarketPostScreen(vm, onClose = { showPost = false })
        return
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                Str.t("market"), color = fg, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { showPost = true }) {
                Icon(painterResource(R.drawable.mk_plus), Str.t("add"), tint = MktGreen, modifier = Modifier.size(26.dp))
            }
            // Hiding the market is done only through vm.showMarket; nothing here resets the
            // filters.
            IconButton(onClick = { vm.showMarket = false }) {
                Icon(painterResource(R.drawable.mk_close), Str.t("close"), tint = fg, modifier = Modifier.size(22.dp))
            }
        }
        // Typing only updates vm.marketQ. The list reloads only when the last callback passed here
        // runs.
        IosSearchField(vm.marketQ, { vm.marketQ = it }, Str.t("market_search"), { vm.loadMarket() })
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            // The Box anchors the dropdown to its chip.
            Box {
                // An empty vm.marketGov means no governorate filter. The chip then shows a
                // placeholder and is drawn unselected.
                val govLabel = mktLabel(MktGovs, vm.marketGov).ifBlank { Str.t("market_gov") }
                MktChip(govLabel, vm.marketGov.isNotBlank()) { govMenu = true }
                DropdownMenu(govMenu, { govMenu = false }) {
                    // The "all" entry clears the slug to "". Each entry sets the filter, closes
                    // the menu and only then calls loadMarket.
                    DropdownMenuItem(text = { Text(Str.t("market_all")) }, onClick = { vm.marketGov = ""; govMenu = false; vm.loadMarket() })
                    MktGovs.forEach { pair ->
                        DropdownMenuItem(text = { Text(Str.t(pair.second)) }, onClick = { vm.marketGov = pair.first; govMenu = false; vm.loadMarket() })
                    }
                }
            }
            Box {
                // Same pattern as the governorate chip, applied to vm.marketCat.
                val catLabel = mktLabel(MktCats, vm.marketCat).ifBlank { Str.t("market_cat") }
                MktChip(catLabel, vm.marketCat.isNotBlank()) { catMenu = true }
                DropdownMenu(catMenu, { catMenu = false }) {
                    DropdownMenuItem(text = { Text(Str.t("market_all")) }, onClick = { vm.marketCat = ""; catMenu = false; vm.loadMarket() })
                    MktCats.forEach { pair ->
                        DropdownMenuItem(text = { Text(Str.t(pair.second)) }, onClick = { vm.marketCat = pair.first; catMenu = false; vm.loadMarket() })
                    }
                }
            }
        }
        // Shown whenever vm.marketItems is empty, whether no search has matched or nothing has
        // loaded yet.
        if (vm.marketItems.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(Str.t("market_empty"), color = muted, fontSize = 15.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // Keying by id keeps row identity across reloads. LazyColumn rejects duplicate
                // keys, so listing ids must be unique within the list.
                items(vm.marketItems, key = { it.id }) { MarketRow(vm, it) }
            }
        }
    }
}

/** Seller screen — photo + title + price + description + governorate. */
@Composable
fun MarketPostScreen(vm: AppVm, onClose: () -> Unit) {
    // The form fields are local, so they are lost when the form closes. The photo is the only part
    // held on the view model.
    var title by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    var gov by remember { mutableStateOf("") }
    var cat by remember { mutableStateOf("") }
    var govMenu by remember { mutableStateOf(false) }
    var catMenu by remember { mutableStateOf(false) }
    // GetContent returns null when the picker is cancelled, so nothing is uploaded then. The
    // chosen photo is handed to the view model right away, and the preview comes back through
    // vm.marketPhotoUrl.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.marketUploadPhoto(uri)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Str.t("market_new"), color = fg, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) {
                Icon(painterResource(R.drawable.mk_close), Str.t("close"), tint = fg, modifier = Modifier.size(22.dp))
            }
        }
        // The whole form sits inside one LazyColumn item, so it scrolls as a single block.
        LazyColumn(Modifier.fillMaxSize()) {
        item {

        // Photo picker.
        Box(
            Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(14.dp))
                .background(Th.panelLo)
                .border(1.dp, Th.panelHi, RoundedCornerShape(14.dp))
                .clickable { imageLauncher.launch("image/*") },
            contentAlignment = Alignment.Center,
        ) {
            // The preview appears as soon as the view model sets marketPhotoUrl after an upload.
            val preview = vm.marketPhotoUrl?.let { mediaUrl(it) }
            if (preview != null) {
                AsyncImage(model = preview, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(painterResource(R.drawable.mk_camera), null, tint = muted, modifier = Modifier.size(36.dp))
                    Spacer(Modifier.height(6.dp))
                    Text(Str.t("market_add_photo"), color = muted, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        FormField(Str.t("market_title"), null) {
            PlainTextField(
                title, { title = it }, placeholder = "", numeric = false,
                multiline = false, modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(10.dp))
        // numeric only shapes the keyboard and input. At publish time the text goes through
        // toLongOrNull, so empty or non-numeric input is sent as a null price.
        FormField(Str.t("market_price"), null) {
            PlainTextField(
                price, { price = it }, placeholder = "", numeric = true,
                multiline = false, modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(10.dp))
        FormField(Str.t("market_descr"), null) {
            PlainTextField(
                desc, { desc = it }, placeholder = "", numeric = false,
                multiline = true, modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(10.dp))
        // Governorate select — REQUIRED.
        Box {
            // Governorate is required: publishing stays disabled until one is picked. This menu
            // has no entry to clear a choice once made.
            val govLabel = mktLabel(MktGovs, gov).ifBlank { Str.t("market_gov_pick") }
            FormField(null, govLabel) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable { govMenu = true }) {
                    // The muted colour marks the placeholder shown before any pick.
                    Text(govLabel, color = if (gov.isBlank()) muted else fg, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Icon(painterResource(R.drawable.lt_down), null, tint = muted, modifier = Modifier.size(18.dp))
                }
            }
            DropdownMenu(govMenu, { govMenu = false }) {
                MktGovs.forEach { pair ->
                    DropdownMenuItem(text = { Text(Str.t(pair.second)) }, onClick = { gov = pair.first; govMenu = false })
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Category (optional).
        Box {
            // Category is optional. If none is picked, cat goes out as "".
            val catLabel = mktLabel(MktCats, cat).ifBlank { Str.t("market_cat_pick") }
            FormField(null, catLabel) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable { catMenu = true }) {
                    Text(catLabel, color = if (cat.isBlank()) muted else fg, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Icon(painterResource(R.drawable.lt_down), null, tint = muted, modifier = Modifier.size(18.dp))
                }
            }
            DropdownMenu(catMenu, { catMenu = false }) {
                MktCats.forEach { pair ->
                    DropdownMenuItem(text = { Text(Str.t(pair.second)) }, onClick = { cat = pair.first; catMenu = false })
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // Publishing needs a trimmed title of at least 3 characters, a chosen governorate and no
        // request in flight. For example, "  ab " trims to "ab", which is too short. For the
        // photo, the text after "/media/" (7 characters, hence i + 7) is kept up to any "?". So
        // ".../media/p/1.jpg?v=2" becomes "p/1.jpg", and a URL without "/media/" sends null.
        PrimaryPillButton(
            Str.t("market_publish"), MktGreen,
            enabled = title.trim().length >= 3 && gov.isNotBlank() && !vm.marketBusy,
        ) {
            // Price digits go out in hundredths ("25" becomes 2500) and the photo as the path after
            // "/media/", as MarketPostItemContent sends them. Closing the form is left to
            // marketPost, which calls onClose through onDone.
            vm.marketPost(
                title.trim(), desc.trim(), price.trim().toLongOrNull()?.let { it * 100 }, gov, cat,
                vm.marketPhotoUrl?.let { u -> u.indexOf("/media/").let { i -> if (i >= 0) u.substring(i + 7).substringBefore("?") else null } },
            ) { vm.marketPhotoUrl = null; onClose() }
        }
        // Leaves space below the button at the end of the scroll.
        Spacer(Modifier.height(12.dp))
        }
        }
    }
}
