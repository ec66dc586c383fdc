/*
 * Renders the photo re-stamp flow as a single Compose screen whose body is chosen entirely by the
 * ReStampState collected from the view model. A photo chosen in the system picker is handed to
 * loadForReStamp, and the screen then shows whichever of Idle, Loading, Loaded or Saving the view
 * model publishes. In Loaded, the photo is previewed under PreviewOverlay. Saving calls
 * confirmReStamp, whose callback shows a toast and leaves the screen, while the back button calls
 * cancelReStamp before navigating.
 */
package eu.welbevan.wettercam.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Re-stamp flow: picks a photo, previews it with the current overlay and saves it stamped again.
 *  Driven by [CameraViewModel.reStamp]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReStampScreen(vm: CameraViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and each
    // new emission recomposes the when block below.
    val state by vm.reStamp.collectAsStateWithLifecycle()
    // This separate flow is passed straight to PreviewOverlay, so a change to it recomposes the
    // Loaded preview even when the re-stamp state stays the same.
    val preview by vm.preview.collectAsStateWithLifecycle()

    // The launcher is registered through remember, so it survives recomposition. Its callback
    // receives null when the user leaves the picker without choosing, and in that case the view
    // model is not called.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { vm.loadForReStamp(it) }   // cancelled picker keeps the screen with a button
    }

    Scaffold(
        containerColor = Obsidian,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    TextButton(onClick = { vm.cancelReStamp(); onBack() }) { Text("Zurück", color = Lime) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Obsidian),
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The delegated state cannot be smart-cast, so it is copied into a local val. Each
            // branch can then read the fields of Loaded directly.
            when (val current = state) {
                is ReStampState.Idle -> {
                    Spacer(Modifier.height(24.dp))
                    Text(
                        "Ein gespeichertes Original (oder beliebiges Foto) neu mit dem aktuellen " +
                            "Logo und der aktuellen Platzierung stempeln. Wurde das Foto mit WetterCam " +
                            "aufgenommen, kommen Temperatur und Zeit aus seinen EXIF-Daten.",
                        color = Ash.copy(alpha = 0.75f), fontFamily = FontFamily.Monospace,
                    )
                    PickButton(picker)
                }

                // Loading and Saving are matched without `is`, so they are single objects compared
                // by equality. Both show only a spinner with a label, and offer no cancel action.
                ReStampState.Loading -> {
                    Spacer(Modifier.height(40.dp))
                    CircularProgressIndicator(color = Lime)
                    Text("Lade Foto …", color = Ash, fontFamily = FontFamily.Monospace)
                }

                ReStampState.Saving -> {
                    Spacer(Modifier.height(40.dp))
                    CircularProgressIndicator(color = Lime)
                    Text("Speichere …", color = Ash, fontFamily = FontFamily.Monospace)
                }

                is ReStampState.Loaded -> {
                    // weight(1f) gives the preview only the height left over after the status text
                    // and the button row. A tall photo therefore shrinks instead of pushing the
                    // buttons off screen.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        val bmp = current.previewBitmap
                        // The height check prevents a division by zero in the ratio. For example,
                        // a 4000×3000 bitmap gives a ratio of 1.333, so a 360 dp wide box is 270
                        // dp tall.
                        if (bmp != null && bmp.height > 0) {
                            val ratio = bmp.width.toFloat() / bmp.height.toFloat()
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(ratio)
                                    .background(Color(0xFF101010), RoundedCornerShape(12.dp)),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // The box already has the bitmap's aspect ratio, so
                                // ContentScale.Fit fills it with no letterboxing. The overlay
                                // drawn over the same box therefore lines up with the image edges.
                                Image(
                                    bitmap = bmp.asImageBitmap(), contentDescription = "Vorschau",
                                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                                )
                                PreviewOverlay(
                                    preview, current.reading,
                                    Modifier.fillMaxSize(), false,
                                )
                            }
                        } else {
                            Text("Vorschau nicht verfügbar", color = Ash)
                        }
                    }
                    // The order of these cases matters. A reading only counts when hadExif is also
                    // true, EXIF without a reading gets the second message, and anything without
                    // EXIF falls through to the third message, even if a reading exists.
                    val status = when {
                        current.reading != null && current.hadExif ->
                            "Temperatur ${current.reading.formattedTemp()} aus EXIF übernommen."
                        current.hadExif -> "EXIF gefunden, aber ohne Temperaturwert."
                        else -> "Kein WetterCam-EXIF — wird ohne Temperatur gestempelt."
                    }
                    Text(status, color = Ash.copy(alpha = 0.7f), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Abbrechen calls only cancelReStamp and not onBack, so the user stays on
                        // this screen and sees whatever state the view model publishes next.
                        OutlinedButton(
                            onClick = { vm.cancelReStamp() }, modifier = Modifier.weight(1f),
                            border = BorderStroke(1.dp, Ash.copy(alpha = 0.4f)),
                        ) { Text("Abbrechen", color = Ash) }
                        Button(
                            onClick = {
                                vm.confirmReStamp { result ->
                                    val msg = result.fold(
                                        onSuccess = { "Gestempelt in Pictures/WetterCam" },
                                        onFailure = { "Fehler: ${it.message}" },
                                    )
                                    // The context is taken from LocalContext during composition
                                    // and captured by this lambda for when the callback fires.
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                    onBack()
                                }
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = Lime, contentColor = Obsidian),
                        ) { Text("Speichern", fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
        }
    }
}

@Composable
private fun PickButton(picker: ActivityResultLauncher<PickVisualMediaRequest>) {
    // ImageOnly limits the system picker to images, so videos cannot be chosen.
    Button(
        onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Lime, contentColor = Obsidian),
    ) { Text("Foto auswählen", fontWeight = FontWeight.SemiBold) }
}
