/*
 * Two Compose screens for a vehicle's paint data. PaintRecordScreen loads the vehicle's paint
 * state and the handbook catalog, finds the vehicle and the paint record by id, and renders the
 * record as a scrolling page of optional sections with quick actions. ManualPaintScreen is a form
 * whose fields live in saveable state keyed by vehicle id. Its buttons pass the fields to
 * VehiclePaintState.save and then call onDone. Both screens launch their writes on a
 * composition-bound coroutine scope, so that work is cancelled if the screen leaves composition.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Gets its result in three stages: the effect loads data, the two keyed lookups resolve the
 * vehicle and record from a Ready catalog, and only when both are non-null does it build the page.
 * Any other outcome ends at the loading or error screen.
 */
@Composable
fun PaintRecordScreen(accountViewModel: AccountViewModel, vehicleId: String, recordId: String) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    // These remember calls have no keys, so the client, repository and state are built once for
    // this call site. A later accountViewModel or context is not picked up unless the screen
    // leaves composition.
    val assetsServer = remember { AssetsServerClient(accountViewModel) }
    val repository = remember { CatalogRepository(context, AppCache(context), assetsServer) }
    val state = remember { VehiclePaintState(context) }
    var catalogState by remember { mutableStateOf<HandbookUiState>(HandbookUiState.Loading) }
    // The effect is keyed on vehicleId alone and restarts when it changes. The paint state
    // finishes loading before the catalog request starts. A new recordId alone does not reload
    // anything; the lookup below recomputes from the catalog already held.
    LaunchedEffect(vehicleId) {
        state.load(vehicleId)
        catalogState = repository.loadCatalog(forceRefresh = false)
    }
    // Only Loading shows the loading screen and returns before the page is built. Failures fall
    // through to the error screen below.
    if (catalogState is HandbookUiState.Loading) {
        UniversalLoadingScreen(title = "Система НЮКАР", subtitle = "Загружаю рецепт краски…")
        return
    }
    // catalogState is a delegated var, so the compiler will not smart-cast it and an explicit
    // cast is needed. Any state other than Ready gives null here.
    val ready = catalogState as? HandbookUiState.Ready
    // Both lookups rerun only when the catalog object or the id changes. When ready is null they
    // yield null, which leads to the error screen.
    val vehicle = remember(ready, vehicleId) { ready?.let { findPaintVehicle(it, vehicleId) } }
    val record = remember(ready, recordId) { ready?.let { PaintRecordIndex.find(it, recordId) } }
    // Covers a non-Ready catalog and an id missing from it alike. Retry first sets Loading so the
    // loading screen shows, then reloads the catalog with forceRefresh = true. state.load is not
    // run again on retry.
    if (vehicle == null || record == null) {
        NuLoadingErrorScreen(title = "Не удалось открыть краску") { catalogState = HandbookUiState.Loading; coroutineScope.launch { catalogState = repository.loadCatalog(forceRefresh = true) } }
        return
    }
    
    com.nukar.core.handbook.ui.components.PageAlwaysDark {
        ModalBottomSheetStyle(modifier = Modifier.background(Brush.verticalGradient(listOf(PaintBackground, PaintSurface)))) {
        // The navigator comes from a composition local read inside the styled content. It drives
        // both the back and home actions of the top bar.
        val navigator = com.nukar.mgk.LocalHandbookNavigator.current
        com.nukar.mgk.ui.components.NuTopBarBack(
            title = com.nukar.mgk.BrandName.uppercase(),
            subtitle = "VIN: ${vehicle.vin.uppercase()}",
            onBack = { navigator.popBack("paint_record") },
            showHome = true,
            sections = emptyList(), 
            onOpenSections = {},
            onNavigateHome = { navigator.goHome() },
            showBack = true
        )
        LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 40.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text(
                    text = record.displayName,
                    color = PaintText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = HandbookFonts.NuKarHeading
                )
                Spacer(Modifier.height(16.dp))
                Text("ТИП КРАСКИ: ${record.displayType}", color = PaintMuted, fontSize = 16.sp)
                // This heading is always shown, even when ralCode is blank and the RAL item below
                // is skipped.
                Text("ЭТАЛОН RAL", color = PaintMuted, fontSize = 16.sp, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
            }
            
            item { Spacer(Modifier.height(12.dp)) }
            
            // Optional items are added only for non-blank fields. For example, a record with an
            // empty description has no description item, and the page goes straight to the mix
            // ratio.
            if (record.ralCode.isNotBlank()) item { InlineState("RAL %s", record.ralCode, PaintText, letterSpacing = 1.sp, accent = false) }
            if (record.description.isNotBlank()) item {
                Spacer(Modifier.height(18.dp))
                Text("ОПИСАНИЕ", color = PaintMuted, fontSize = 16.sp)
                Text(record.description, color = PaintSoft, fontSize = 16.sp)
            }
            
            // Unlike the other sections, the mix ratio has no blank check and is always added.
            item {
                Spacer(Modifier.height(18.dp))
                Text("ДВУХКОМПОНЕНТНЫЕ ПРОПОРЦИИ", color = Color(0xFFF2A34D), fontSize = 16.sp)
                Spacer(Modifier.height(8.dp))
                Text(record.displayMixRatio, color = PaintText, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            
            if (record.viscosityCupD4.isNotBlank()) item {
                Spacer(Modifier.height(18.dp))
                Text("ВЯЗКОСТЬ ДИН./ДЕКЛ.", color = PaintMuted, fontSize = 16.sp)
                Text(record.viscosityCupD4, color = PaintText, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }

            // Состав, добавки, отвердитель, разбавитель и предупреждения
            // показываются одним блоком рецепта.
            val hasRecipeBlock = record.components.isNotBlank() ||
                record.additives.isNotBlank() ||
                record.hardener.isNotBlank() ||
                record.thinner.isNotBlank() ||
                record.warnings.isNotBlank()
            // One non-blank field is enough to add the block, and inside it each line keeps its
            // own check. For example, if only warnings is set, the block shows just the heading
            // and the warning line in the red colour.
            if (hasRecipeBlock) item {
                Spacer(Modifier.height(18.dp))
                Text("РЕЦЕПТ", color = PaintMuted, fontSize = 16.sp)
                if (record.components.isNotBlank()) Text(record.components, color = PaintText, fontSize = 16.sp)
                if (record.additives.isNotBlank()) Text(record.additives, color = PaintSoft, fontSize = 16.sp, modifier = Modifier.padding(top = 4.dp))
                if (record.hardener.isNotBlank()) Text(record.hardener, color = PaintSoft, fontSize = 16.sp, modifier = Modifier.padding(top = 4.dp))
                if (record.thinner.isNotBlank()) Text(record.thinner, color = PaintSoft, fontSize = 16.sp, modifier = Modifier.padding(top = 4.dp))
                if (record.warnings.isNotBlank()) Text(record.warnings, color = Color(0xFFFF7A8A), fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
            }
item {
                Spacer(Modifier.height(16.dp))
                Text("БЫСТРЫЕ ДЕЙСТВИЯ", color = PaintMuted, fontSize = 16.sp)
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both actions share the row width equally through weight(1f). Saving runs on
                    // the screen's coroutine scope, and nothing on this page reacts when it
                    // finishes.
                    MenuAction(Icons.Rounded.Public, "Открыть источник", Modifier.weight(1f)) { openHandbookLink(context, record.sourceURL) }
                    MenuAction(Icons.Rounded.FavoriteBorder, "В избранное", Modifier.weight(1f)) { coroutineScope.launch { state.saveRecord(record) } }
                }
            }
        }
    }
    }
}

/**
 * Form fields use rememberSaveable keyed on vehicle.id, so they survive recreation but reset when
 * a different vehicle is passed. make starts from vehicle.make and the other fields start empty or
 * unknown. quantity stays the raw text from the decimal keyboard and is passed to save unparsed.
 */
@Composable
fun ManualPaintScreen(vehicle: PaintVehicle, saved: VehiclePaintState, onDone: () -> Unit) {
    var make by rememberSaveable(vehicle.id) { mutableStateOf(vehicle.make) }
    var colorCode by rememberSaveable(vehicle.id) { mutableStateOf("") }
    var quantity by rememberSaveable(vehicle.id) { mutableStateOf("") }
    var paintFinish by rememberSaveable(vehicle.id) { mutableStateOf(PaintFinish.unknown) }
    // Plain remember, not saveable, so the flag starts false again after recreation.
    var saving by remember { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    HandbookDesignPage {
        item {
            PaintTopBar(vehicle, true, onDone)
            Text("РУЧНАЯ ЗАПИСЬ", color = PaintMuted, fontSize = 16.sp)
            Spacer(Modifier.height(20.dp))
            Text("ДОБАВИТЬ\nКРАСКУ ВРУЧНУЮ", color = PaintText, fontSize = 20.sp, lineHeight = 19.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp, fontFamily = FontFamily.SansSerif)
            Spacer(Modifier.height(18.dp))
        }

        item { PaintInputText("Марка краски", make, KeyboardType.Text) { make = it } }
        item { Spacer(Modifier.height(10.dp)) }
        item { PaintInputText("Код краски / ключ", colorCode, KeyboardType.Ascii) { colorCode = it } }
        item { Spacer(Modifier.height(10.dp)) }
        item { PaintInputText("Объём, л", quantity, KeyboardType.Decimal) { quantity = it } }
        item { Spacer(Modifier.height(8.dp)) }
        item { Text("ФИНИШ", color = PaintMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp)) }

        item {
            // Adds one row per PaintFinish entry. Tapping either the row or its radio button sets
            // the same value, and the button is selected by equality with paintFinish.
            PaintFinish.entries.forEach {
                Row(modifier = Modifier.fillMaxWidth().clickable{paintFinish=it}.padding(vertical=8.dp), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = paintFinish == it, onClick = { paintFinish = it })
                    // The label is a string resource id, resolved and then uppercased.
                    InlineState(text = "%s", stringResource(it.label).uppercase(), PaintText, letterSpacing = 0.6.sp)
                }
            }
        }

        item {
            Spacer(Modifier.height(24.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The saving flag keeps repeated taps from starting a second save.
                HandbookDesignButton("Сохранить запись", false, Modifier.weight(1f)) { if (!saving) { saving = true; scope.launch { saved.save(make, colorCode, paintFinish, quantity, false); saving = false; onDone() } } }
                // Reset calls the same save with an empty make, code and quantity and
                // PaintFinish.unknown, rather than clearing the form fields. The saving flag
                // guards it in the same way.
                HandbookDesignButton("Сбросить краску", true, Modifier.weight(1f)) { if (!saving) { saving = true; scope.launch { saved.save("", "", PaintFinish.unknown, "", false); saving = false; onDone() } } }
            }
        }
    }
}
