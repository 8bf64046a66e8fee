package ru.rennono.inucar.feature.studiowork

/** A client signature the studio may reject: the sign request (or signature) id and the signer's name. */
data class StudioSignatureRejection(val id: String, val name: String)
