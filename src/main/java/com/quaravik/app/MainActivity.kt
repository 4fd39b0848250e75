package com.quaravik.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.fragment.app.FragmentActivity

// Entry activity. FragmentActivity is required by BiometricPrompt.
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Session, language, notification channels and token are set up before setContent, in this
        // order.
        Session.init(applicationContext)
        LangState.init()
        Notify.ensureChannels(this)
        Notify.registerToken(this)
        // Deep link from the launch intent; onNewIntent below covers intents
        // delivered while the activity already exists.
        pendingRoute.value = intent?.getStringExtra("hg_route")
        // Reading LangState.current inside setContent makes a language change recompose everything
        // below.
        setContent {
            val lang = LangState.current              // recomposes the whole tree on change
            val dark = isSystemInDark()
            // Only Arabic switches the layout to right-to-left; every other language stays
            // left-to-right.
            val dir = if (lang == Lang.AR) LayoutDirection.Rtl else LayoutDirection.Ltr
            CompositionLocalProvider(
                LocalStrings provides stringsFor(lang),
                LocalLayoutDirection provides dir
            ) {
                MaterialTheme(colorScheme = if (dark) spruceDark else spruceLight, shapes = GuardianShapes, typography = appTypography) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        // The route is passed as a value plus a clear callback, so AppRoot applies
                        // it once and then nulls it, stopping it from firing again on
                        // recomposition.
                        AppRoot(
                            this@MainActivity,
                            pendingRoute.value,
                            onRouteConsumed = { pendingRoute.value = null },
                        )
                    }
                }
            }
        }
    }

    /**
     * Receives new intents for the existing activity; a non-null route extra
     * replaces the pending route.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent without the extra leaves an unconsumed route in place rather than clearing
        // it.
        intent.getStringExtra("hg_route")?.let { pendingRoute.value = it }
    }

    /**
     * The next navigation destination to apply, taken from an intent's route
     * extra — observed and consumed by [AppRoot].
     */
    private val pendingRoute = mutableStateOf<String?>(null)
}
