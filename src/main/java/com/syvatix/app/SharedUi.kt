/*
 * Renders three small Compose pieces for errors and grade labels, all using the app's Sc* colours
 * and Material typography. ErrorBanner is the base: a rounded, tinted row with an icon and the
 * message. ErrorState centres that banner on a full screen and adds a Retry button. The button
 * only invokes the caller's callback, so the reload logic and its state stay with the caller.
 * GradeChip draws a short label as an amber pill. None of them hold state; each draws only from
 * its arguments.
 */
package com.syvatix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ErrorBanner(message: String) {
    // The background comes before the padding, so the 12dp inset falls inside the tinted rounded
    // shape. Swapping the two would put the padding outside the colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ScErrorContainer, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription makes accessibility services read only the message text, not
        // the icon.
        Icon(Icons.Filled.ErrorOutline, contentDescription = null, tint = ScOnErrorContainer)
        Spacer(Modifier.width(8.dp))
        Text(message, color = ScOnErrorContainer, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Full-screen error with a Retry button. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    // fillMaxSize together with centred arrangement and alignment puts the banner and button in
    // the middle of whatever space the parent gives.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ErrorBanner(message)
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = ScAmber, contentColor = ScOnAmber),
        ) { Text("Retry") }
    }
}

/** "PSA 10"-style label on a tonal pill. */
@Composable
fun GradeChip(text: String) {
    // Here too the background comes before the padding. Without fillMaxWidth, the pill is only as
    // wide as the text plus 8dp on each side.
    Text(
        text,
        modifier = Modifier
            .background(ScSurfaceTonal, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = ScAmber,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}
