package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import java.util.ArrayList
import java.util.HashMap

/**
 * Pop одной страницы: ссылка на [pop] с состоянием рабочего пространства,
 * холдером сохраняемого состояния, выходом и стеками маршрутов.
 */
fun popAction3(
    state: StudioWorkspaceState,
    holder: SaveableStateHolder,
    onExit: () -> Unit,
    routes: MutableState<ArrayList<String>>,
    sectionStacks: MutableState<HashMap<String, ArrayList<String>>>,
): () -> Unit = { pop(state, holder, onExit, routes, sectionStacks) }
