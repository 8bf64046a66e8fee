package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Draws a titled value row with an optional leading icon.
@Composable internal fun ChatFact(title: String, value: String, icon: Int? = null) = Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.Top) { icon?.let { Icon(painterResource(it), null, tint = InUCarPalette.gold) }; Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) { Text(title, color = InUCarPalette.secondaryText, style = InUCarType.support); Text(value, style = InUCarType.body) } }
