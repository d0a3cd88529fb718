/*
 * Launches MainActivity under Robolectric against an in-memory restaurant server and waits until
 * detection has finished. It prints every text on the screen and saves a picture of the window to
 * target/screen.png. It asserts nothing; it only records what the first screen looks like. The
 * server address is saved in preferences before launch, so detection tries that address.
 */
package com.ralrotra.tablet

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrotra.stub.RestaurantServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start under Robolectric, the Android host here: see README.md. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = RestaurantServer()
        TabletPrefs(ApplicationProvider.getApplicationContext()).saveServerUrl(server.base)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Detection is over and the screen offers something to press.
        compose.waitUntil(20_000) { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Only the class's NATIVE graphics mode makes this draw real pixels into the bitmap
            // under Robolectric.
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        server.stop()
    }
}
