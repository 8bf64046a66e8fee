package ru.rennono.inucar.feature.papers.documents

private data class StatedYear(val value: Int, val ambiguous: Boolean, val decoded: Boolean)
