package ru.rennono.inucar

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The generated R keeps the ids that the first commit's R.java (hex) and R.2.java (decimal) gave. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceIdsTest {
    @Test
    fun pinnedIdsResolveToTheirStrings() {
        assertEquals(0x7f0e0887, R.string.service_detail_promise)
        assertEquals(2131627948, R.string.tab_service)
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Обслуживание", context.getString(2131627948))
    }
}
