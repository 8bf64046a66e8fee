package ru.rennono.inucar.feature.tryon

/** Rejected try-on submission; keeps the status and code of the underlying HTTP error. */
class TryOnSubmissionRejected(error: TryOnHttpError) : TryOnHttpError(error.status, error.code)
