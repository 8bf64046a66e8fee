/*
 * Builds the rule pair that Compose UI tests need on a bare ComponentActivity under Robolectric.
 * An outer rule registers the activity with the shadow package manager, and the compose rule then
 * launches it. The caller applies the returned chain as its @Rule and drives the UI through the
 * returned compose rule.
 */
package ru.rennono.inucar.papers

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** A compose rule on a bare ComponentActivity, which the app's manifest doesn't declare: it is registered first. */
fun screenRule(): Pair<RuleChain, AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>> {
    val compose = createAndroidComposeRule<ComponentActivity>()
    val register = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // addActivityIfNotPresent lets several tests in one process register the activity
            // without adding a second entry.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    // outerRule puts register's before() ahead of the compose rule, so the activity is registered
    // before the scenario launches it. If the order were reversed, the launch would run against an
    // unregistered activity. The compose rule is returned as well, so tests can reach the tree
    // without unwrapping the chain.
    return RuleChain.outerRule(register).around(compose) to compose
}
