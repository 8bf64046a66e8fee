/*
 * Cancels the wrapped OkHttp call whenever invoked and ignores the throwable.
 */
package ru.rennono.inucar.feature.tryon

import okhttp3.Call

internal class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) = call.cancel()
}
