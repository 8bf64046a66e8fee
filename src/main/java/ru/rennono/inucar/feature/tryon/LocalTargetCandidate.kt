package ru.rennono.inucar.feature.tryon
