/*
 * Maps a finish code to its constant, sending every unknown code to Special.
 */
package ru.rennono.inucar.feature.tryon

enum class FilmFinish { Gloss, Matte, Satin, Special; companion object { fun from(code: String): FilmFinish = when (code) { "gloss" -> Gloss; "matte" -> Matte; "satin" -> Satin; else -> Special } } }
