package ru.rennono.inucar.feature.europrotocol
