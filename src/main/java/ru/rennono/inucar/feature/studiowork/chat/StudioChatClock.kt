package ru.rennono.inucar.feature.studiowork.chat

// Источник времени по умолчанию для хранилища чата.
internal val studioChatClock: () -> Long = System::currentTimeMillis
