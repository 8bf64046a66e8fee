package ru.rennono.inucar.feature.service
