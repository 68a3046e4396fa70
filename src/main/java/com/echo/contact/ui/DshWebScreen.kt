/*
 * Shows a URL in an Android WebView hosted in Compose, with a top bar to close or reload. The
 * screen first reads a pairing token on the IO dispatcher and shows a spinner until that finishes.
 * It then builds the WebView and, when the token is non-blank, sends it as a Bearer Authorization
 * header on the first load. WebView client callbacks post back to the main thread to update the
 * loading, failure and notice state, which drive a progress bar, a bottom notice and a full
 * failure card. Reload and retry both clear that state and bump a key so the WebView is rebuilt
 * from scratch.
 */
package com.echo.contact.ui

import com.echo.contact.data.PairStore
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.echo.contact.ui.theme.EchoPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "DshWeb"
internal val FORWARDED_REQUEST_HEADERS = listOf(
    "Accept",
    "Accept-Language",
    "User-Agent",
    "Referer",
    "Range",
)

/**
 * Every piece of per-page state is remembered with url as its key, so a new url resets the token,
 * the flags and the reload count and reruns the token read.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DshWebScreen(url: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // One main-thread Handler is kept across recompositions, and the WebViewClient callbacks post
    // their state writes through it.
    val main = remember { Handler(Looper.getMainLooper()) }
    var token by remember(url) { mutableStateOf<String?>(null) }
    var tokenReady by remember(url) { mutableStateOf(false) }
    var failure by remember(url) { mutableStateOf<DshWebFailure?>(null) }
    var notice by remember(url) { mutableStateOf("") }
    var loading by remember(url) { mutableStateOf(true) }
    var reloadKey by remember(url) { mutableIntStateOf(0) }
    // The WebView factory runs once per instance, so it reads the token through this holder to get
    // the value current when the view is built rather than one captured by an older composition.
    val latestToken = rememberUpdatedState(token)

    // The pairing token is read off the main thread before the page is created.
    LaunchedEffect(url) {
        // tokenReady flips only after the read returns, whether with a token or null, so the
        // WebView is never built before the header decision can be made.
        token = withContext(Dispatchers.IO) { PairStore.token(context) }
        tokenReady = true
    }

    // System back closes the whole screen instead of stepping back through the WebView history.
    BackHandler(onBack = onClose)

    // The refresh action resets failure, notice and loading, then increments reloadKey, which the
    // key block below uses to rebuild the WebView.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(url, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = {
                        failure = null
                        notice = ""
                        loading = true
                        reloadKey++
                    }) {
                        Icon(Icons.Filled.Refresh, contentDescription = null)
                    }
                },
            )
        },
        containerColor = EchoPalette.bg,
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Until the token read finishes, only a centered spinner shows, while the top bar
            // stays usable.
            if (!tokenReady) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                // A new reload key throws the old WebView away and builds a fresh one.
                key(reloadKey) {
                    // The factory runs only when this AndroidView is first created, and onRelease
                    // destroys the WebView when it leaves composition, for example after reloadKey
                    // changes, so old instances do not linger.
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                configureForDshWeb()
                                // Same-origin requests get the bearer through the request policy;
                                // each new navigation shows the progress bar again and clears any
                                // earlier failure or notice; off-site links open outside.
                                webViewClient = DshWebViewClient(
                                    url,
                                    { latestToken.value },
                                    { started -> main.post { loading = started; if (started) { failure = null; notice = "" } } },
                                    { f -> main.post { failure = f; loading = false } },
                                    { n -> main.post { notice = n } },
                                    { external -> openExternally(ctx, external) },
                                )
                                // A null or blank token loads the URL with no extra headers, while
                                // a token such as abc sends Authorization: Bearer abc, passed only
                                // with this initial loadUrl call.
                                val current = latestToken.value
                                if (current.isNullOrBlank()) {
                                    loadUrl(url)
                                } else {
                                    loadUrl(url, mapOf("Authorization" to "Bearer $current"))
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { it.destroy() },
                    )
                }
            }

            // The bar stays hidden while a failure card is shown, even if loading is still true.
            if (loading && failure == null) {
                LinearProgressIndicator(
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                )
            }

            // When the read has finished but gave no usable token, this fixed message takes
            // priority over any notice text, and both stay hidden while a failure is shown.
            if (tokenReady && token.isNullOrBlank() && failure == null) {
                DshWebNotice(
                    "\u624b\u673a\u4e0a\u8fd8\u6ca1\u6709\u914d\u5bf9\u4ee4\u724c\uff1a\u8fd9\u4e00\u9875\u4f1a\u4ee5\u672a\u9274\u6743\u8eab\u4efd\u8bf7\u6c42\uff0c\u4e2d\u7ee7\u5f88\u53ef\u80fd\u56de 401\u3002\u5148\u53bb\u300c\u8bbe\u7f6e \u2192 \u8fde\u63a5\u300d\u914d\u5bf9\u3002",
                    Modifier.align(Alignment.BottomCenter),
                )
            } else if (notice.isNotBlank() && failure == null) {
                DshWebNotice(notice, Modifier.align(Alignment.BottomCenter))
            }

            // Copying the delegated state into a local val lets the null check smart-cast it for
            // the call below.
            val f = failure
            if (f != null) {
                // Retry resets state the same way as the toolbar refresh, so the WebView is
                // rebuilt through reloadKey.
                DshWebFailureCard(
                    f,
                    onRetry = {
                        failure = null
                        notice = ""
                        loading = true
                        reloadKey++
                    },
                    onClose = onClose,
                )
            }
        }
    }
}

/**
 * JavaScript, DOM storage and database storage are enabled for the page, while file and content
 * URI access and script-opened or multiple windows are turned off; the horizontal scrollbar is
 * hidden.
 */
private fun WebView.configureForDshWeb() {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.databaseEnabled = true
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.javaScriptCanOpenWindowsAutomatically = false
    settings.setSupportMultipleWindows(false)
    isHorizontalScrollBarEnabled = false
}

/**
 * Only http and https URLs go out, checked case-insensitively, and any other scheme returns
 * without doing anything. Any exception from startActivity is swallowed by runCatching, for
 * example when no activity handles ACTION_VIEW. The NEW_TASK flag lets the call work from a
 * context that is not an Activity.
 */
private fun openExternally(context: Context, url: String) {
    val lower = url.lowercase()
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) return
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Draws a full-width bordered strip with small yellow text for the bottom notices, and the
 * caller's modifier decides where it sits.
 */
@Composable
private fun DshWebNotice(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        shape = RoundedCornerShape(8.dp),
        color = EchoPalette.card2,
        border = BorderStroke(1.dp, EchoPalette.border),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = EchoPalette.yellow,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Fills the content area with the failure's title and detail above two buttons, and Retry and
 * Close call straight back to the callbacks the screen passes in.
 */
@Composable
private fun DshWebFailureCard(
    failure: DshWebFailure,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        shape = RoundedCornerShape(12.dp),
        color = EchoPalette.card,
        border = BorderStroke(1.dp, EchoPalette.border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(18.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                failure.title,
                style = MaterialTheme.typography.titleMedium,
                color = EchoPalette.red,
                fontWeight = FontWeight.Medium,
            )
            // The spacing separates the red title from the muted detail text and the detail from
            // the button row.
            Spacer(Modifier.height(10.dp))
            Text(
                failure.detail,
                style = MaterialTheme.typography.bodyMedium,
                color = EchoPalette.muted,
            )
            Spacer(Modifier.height(18.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(onClick = onRetry) { DshWebRetryLabel() }
                OutlinedButton(onClick = onClose) { DshWebCloseLabel() }
            }
        }
    }
}

@Composable
private fun DshWebRetryLabel() = Text("重试")

@Composable
private fun DshWebCloseLabel() = Text("关闭")
