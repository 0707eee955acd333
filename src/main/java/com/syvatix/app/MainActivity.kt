/*
 * Sets up the activity's window and UI. It colours the system bars dark, then builds a wallet
 * controller from an activity result sender and app-private "wallet" preferences. Finally it shows
 * the app inside the launch promotion.
 */
package com.syvatix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.toArgb
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark color for the system bars.
        window.statusBarColor = ScBase.toArgb()
        window.navigationBarColor = ScBase.toArgb()
        window.decorView.systemUiVisibility = 0 // no light-bar flags: light icons
        // The same sender goes to both the controller and the UI, so both use this activity's
        // result channel.
        val sender = ActivityResultSender(this)
        val prefs = getSharedPreferences("wallet", MODE_PRIVATE)
        val controller = WalletController(sender, prefs)
        setContent {
            PromotionAtLaunch { SyvaTixApp(controller, sender) }
        }
    }
}
