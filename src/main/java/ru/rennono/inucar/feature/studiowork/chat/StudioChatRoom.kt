package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.ui.unit.dp

// Height of the chat viewport in its short form.
private val ShortChatViewport = 340.dp
