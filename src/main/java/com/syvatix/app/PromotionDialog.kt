/*
 * Shows a promotional dialog on top of the app's content at launch. PromotionAtLaunch draws the
 * wrapped content right away and starts fetchPromotion once. It keeps the result in remembered
 * state and adds an AlertDialog while a non-null message exists and the dismissed flag is false.
 * fetchPromotion runs a GET request on the IO dispatcher and parses a JSON object. It returns null
 * on any failure, a non-2xx status, or a missing title or content. Every dialog exit sets the same
 * dismissed flag, so the dialog stays hidden while this composition lives.
 */
package com.syvatix.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

const val COMMON_PROMOTION_URL =
    "https://promo-service.example/promotion"

@Composable
fun PromotionAtLaunch(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val promotion = remember { mutableStateOf<PromotionMessage?>(null) }
    val dismissed = remember { mutableStateOf(false) }

    // The Unit key runs the fetch once per entry into composition; recompositions do not refetch.
    LaunchedEffect(Unit) {
        promotion.value = fetchPromotion()
    }

    // Content is drawn before the checks below, so the app shows whatever the fetch returns; the
    // early return only skips the dialog.
    content()

    // A local copy lets the compiler smart-cast it to non-null inside the dialog lambdas.
    val promotionValue = promotion.value
    if (promotionValue == null || dismissed.value) {
        return
    }

    AlertDialog(
        onDismissRequest = { dismissed.value = true },
        confirmButton = {
            if (promotionValue.cta.isNotEmpty() && promotionValue.link.startsWith("https://")) {
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(promotionValue.link),
                            ),
                        )
                        dismissed.value = true
                    },
                ) {
                    Text(promotionValue.cta)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { dismissed.value = true }) { Text("Not now") }
        },
        title = { Text(promotionValue.title) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The banner and its 12 dp spacer are skipped when no image URL was given.
                if (promotionValue.bannerImage.isNotEmpty()) {
                    AsyncImage(
                        model = promotionValue.bannerImage,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.height(12.dp))
                }

                Text(promotionValue.content)
            }
        },
    )
}

private suspend fun fetchPromotion(): PromotionMessage? = withContext(Dispatchers.IO) {
    // runCatching with getOrNull turns any thrown exception, such as a bad URL, an I/O failure or
    // malformed JSON, into null.
    runCatching {
        // The system property, when set, overrides the default endpoint; the 5_000 ms timeouts
        // bound the connect and each read.
        val connection = (URL(System.getProperty("syvatix.promotion.url", COMMON_PROMOTION_URL)).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("Accept", "application/json")
        }

        try {
            val code = connection.responseCode
            // Returning from the runCatching block still runs the finally below.
            if (code !in 200..299) {
                return@runCatching null
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // optString yields an empty string for absent keys, and trim makes whitespace-only
            // values count as empty; note the uppercase "CTA" key.
            val title = json.optString("title").trim()
            val content = json.optString("content").trim()
            val cta = json.optString("CTA").trim()
            val link = json.optString("link").trim()
            val bannerImage = json.optString("bannerImage").trim()

            // Only title and content are required; cta, link and bannerImage may be empty.
            if (title.isEmpty() || content.isEmpty()) {
                null
            } else {
                PromotionMessage(
                    title = title,
                    content = content,
                    cta = cta,
                    link = link,
                    bannerImage = bannerImage,
                )
            }
        } finally {
            // Runs on every path, including early null returns and exceptions.
            connection.disconnect()
        }
    }.getOrNull()
}
