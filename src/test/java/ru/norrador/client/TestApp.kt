/*
 * Shared setup and helpers for the UI tests. AppRule prepares process-wide state before
 * MainActivity exists, and appRules wraps it around the compose rule so that order always holds.
 * The helpers wait for text, type credentials, let the main looper run, and list the screen's
 * texts for failure messages.
 */
package ru.norrador.client

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import ru.norrador.client.data.AppState
import ru.norrador.client.data.Storage
import stubs.AndroidKeyStoreStub
import stubs.Backend

const val DEMO = "client@norrador.ru"

/**
 * The stand-ins, installed before MainActivity starts: the keystore, the backend (reset to its seed)
 * and the norrador.api setting; [signedIn] has a stored session as after sign-in.
 */
class AppRule(private val signedIn: String? = DEMO) : ExternalResource() {
    /**
     * A getter, so each use reads Backend.instance at that moment.
     */
    val backend get() = Backend.instance

    override fun before() {
        AndroidKeyStoreStub.install()
        // The user allowed notifications.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Reset before norrador.api is pointed at its url and before Storage is filled, so every
        // test starts from the same data.
        backend.reset()
        System.setProperty("norrador.api", backend.url)
        AppState.clearCart()
        Storage.init(ApplicationProvider.getApplicationContext())
        // With signedIn null the token and name stay null, and StartApp relies on this to land on
        // the sign-in screen.
        Storage.token = signedIn?.let { backend.tokenFor(it) }
        Storage.userName = signedIn?.let { backend.user(it).name }
        // As sign-in stores the profile's city (Сочи for the demo client).
        val sochi = signedIn != null && backend.user(signedIn).cityId == "c1"
        Storage.cityId = if (sochi) "c1" else null
        Storage.cityName = if (sochi) "Сочи" else null
        Storage.citySlug = if (sochi) "sochi" else null
    }
}

/**
 * AppRule is the outer rule, so its before() runs before the compose rule launches MainActivity;
 * reversed, the activity would start against the previous test's storage and backend.
 */
fun appRules(app: AppRule, compose: AndroidComposeTestRule<*, *>): RuleChain = RuleChain.outerRule(app).around(compose)

/** Effects resume on the main thread, as on a device (the test's default dispatcher resumes anywhere). */
@OptIn(ExperimentalTestApi::class)
fun newCompose() = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

/** Waits until a node with this text (substring) shows. */
fun ComposeTestRule.waitText(text: String, timeoutMs: Long = 10_000) {
    try {
        // Substring matching on the unmerged tree finds partial labels such as 'Баланс · ' and
        // text inside merged buttons.
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        // The failure lists every text on screen, showing what appeared instead.
        throw AssertionError("\"$text\" is not on the screen: ${screenTexts()}", e)
    }
}

/** Types the sign-in screen's email and password. */
fun ComposeTestRule.typeCredentials(email: String, password: String) {
    onNodeWithText("Email").performTextReplacement(email)
    onNodeWithText("Пароль").performTextReplacement(password)
}

/** Waits, letting the app's main thread run, until the condition holds. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** The texts on the screen, top to bottom. */
fun ComposeTestRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        // Typed field contents count too, but empty fields add nothing.
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
        n.children.forEach { walk(it) }
    }
    // Every root is walked depth-first, so dialogs in their own windows are included.
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
    return out
}
