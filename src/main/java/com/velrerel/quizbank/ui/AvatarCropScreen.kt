/*
 * Lets the user pick a square avatar region from an image URI and returns it as JPEG bytes.
 * AvatarCropScreen decodes a downsampled bitmap off the main thread and shows it in a square box.
 * Pan and pinch gestures update the shared scale and offset states, and maxShift bounds the offset
 * so the image keeps covering the box. On confirm, renderSquareJpeg repeats the same cover-scale
 * math on the current scale, offset and measured box width to map the visible square back into
 * bitmap pixels. The preview and the crop must use the same base scale, or the saved avatar drifts
 * from what was shown.
 */
package com.velrerel.quizbank.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.velrerel.quizbank.data.ToastUtil
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 头像裁剪页：拖动 + 双指缩放得到正方形取景。
 *
 * 用 Compose 自绘：
 *  - 一个方形视口（圆角矩形）
 *  - 视口内放一张可缩放/拖动的位图
 *  - 「使用这张」时，按当前 scale + offset 从解码后的图片裁出正方形并压到 256×256 输出 JPEG。
 *
 * 裁剪基于「显示尺寸」映射回图片坐标；解码用 [BitmapFactory.Options.inSampleSize] 把最大边缩到约 2000 以内，避免超大图占内存。
 */
@Composable
fun AvatarCropScreen(
    uri: Uri,
    onCancel: () -> Unit,
    onDone: (ByteArray) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bitmap and loading are keyed on uri, so a new uri resets them to null and true.
    var bitmap by remember(uri) { mutableStateOf<Bitmap?>(null) }
    var loading by remember(uri) { mutableStateOf(true) }
    // scale is the user's zoom on top of the cover scale, kept in 1..5 by the gesture handler;
    // offset is the graphicsLayer translation in box pixels, where zero means the image is
    // centered in the box.
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var working by remember { mutableStateOf(false) }
    // Box width in pixels, copied out of BoxWithConstraints so the button's crop can use it; it
    // stays 0 until that effect first runs.
    var viewportPx by remember { mutableStateOf(0f) }

    // Decodes twice from two streams: the first pass reads only the bounds, the second decodes
    // pixels at the chosen inSampleSize. Any exception, or a null second stream, leaves bitmap
    // null, which shows the error text.
    LaunchedEffect(uri) {
        bitmap = withContext(Dispatchers.IO) {
            runCatching {
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                val maxEdge = max(opts.outWidth, opts.outHeight)
                var sample = 1
                // Doubles the sample until the longest edge divided by it is at most 2000; e.g. a
                // 4500-pixel edge goes 4500 → 2250 → 1125, so sample is 4. If bounds decoding gave
                // no positive size, sample stays 1.
                while (maxEdge > 0 && maxEdge / sample > 2000) sample *= 2
                val final = BitmapFactory.Options().apply { inSampleSize = sample }
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, final) }
            }.getOrNull()
        }
        // Runs after both success and failure, so the spinner always gives way to either the image
        // or the error message.
        loading = false
    }

    Scaffold(
        topBar = { QuizTopBar("调整头像", "拖动或双指缩放，方框内即为头像", onCancel) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Read once into a local so the null check smart-casts for everything below.
            val bmp = bitmap
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.padding(top = 40.dp))
                return@Column
            }
            if (bmp == null) {
                Text("图片读取失败，请换一张", modifier = Modifier.padding(top = 40.dp), color = MaterialTheme.colorScheme.error)
                return@Column
            }
            // Square, full-width crop box; its width is the dPx used by both the preview and the
            // crop.
            val cropBoxModifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF101010))
            BoxWithConstraints(modifier = cropBoxModifier) {
                val dPx = with(LocalDensity.current) { maxWidth.toPx() }
                // Keyed on dPx, so the width is republished whenever the box size changes.
                LaunchedEffect(dPx) { viewportPx = dPx }
                // 预览图按较短边铺满方框
                val displayScale = max(
                    dPx / bmp.width,
                    dPx / bmp.height,
                )
                // displayScale is a cover fit: for a 2000×1000 bitmap in a 1000-pixel box it is
                // max(0.5, 1) = 1, so at scale 1 the image is drawn 2000×1000, filling the height
                // and overflowing the width by 1000. FillBounds first stretches it to 1000×1000,
                // then graphicsLayer's scaleX of 2 and scaleY of 1 restore 2000×1000 around the
                // box center.
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "待裁剪的头像",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // The image is laid out stretched to the box, so each axis first undoes
                            // that stretch: the drawn size is the bitmap's size × displayScale × scale.
                            scaleX = scale * displayScale * bmp.width / dPx
                            scaleY = scale * displayScale * bmp.height / dPx
                            translationX = offset.x
                            translationY = offset.y
                        }
                        .pointerInput(Unit) {
                            // Each event multiplies the zoom into scale, clamps it to 1..5, then
                            // clamps the accumulated pan against the limits for that new scale, so
                            // zooming out also pulls the offset back into range.
                            detectTransformGestures { _, pan, zoom, _ ->
                                val newScale = (scale * zoom).coerceIn(1f, 5f)
                                // 拖动边界：避免把图拖出方框
                                val (maxX, maxY) = maxShift(bmp, dPx, displayScale * newScale)
                                scale = newScale
                                offset = Offset(
                                    (offset.x + pan.x).coerceIn(-maxX, maxX),
                                    (offset.y + pan.y).coerceIn(-maxY, maxY),
                                )
                            }
                        },
                    contentScale = ContentScale.FillBounds,
                )
            }
            Text(
                "头像会压缩为 256×256，仅用于本应用内显示",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // working blocks a second tap while a crop is running; it also disables the button and
            // swaps its label for a spinner.
            Button(
                onClick = {
                    if (working) return@Button
                    working = true
                    scope.launch {
                        // Cropping and JPEG encoding run on Dispatchers.Default, reading
                        // viewportPx, scale and offset when the crop starts.
                        val out = withContext(Dispatchers.Default) {
                            renderSquareJpeg(bmp, viewportPx, scale, offset)
                        }
                        // working is cleared before either branch, so after a failure the button
                        // can be tapped again to retry.
                        working = false
                        if (out == null) {
                            ToastUtil.show(context, "裁剪失败，请重试")
                        } else {
                            onDone(out)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !working,
                shape = RoundedCornerShape(12.dp),
            ) {
                if (working) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                } else {
                    Text("使用这张")
                }
            }
            Text(
                "点上方图片可继续调整；不满意可返回重选",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * 给定总缩放后图片在视口方向还能移动的最大像素，避免拖空。
 */
private fun maxShift(bmp: Bitmap, dPx: Float, totalScale: Float): Pair<Float, Float> {
    // Example: a 2000×1000 bitmap in a 1000-pixel box at total scale 1 gives extras of 1000 and 0,
    // so the image can move 500 pixels either way horizontally and not at all vertically. A drawn
    // side shorter than the box gives a negative extra, which is floored at 0.
    val drawnW = bmp.width * totalScale
    val drawnH = bmp.height * totalScale
    // 图片中点对齐视口中点；两侧可移动的余量 = (drawn - dPx) / 2
    val xExtra = drawnW - dPx
    val yExtra = drawnH - dPx
    return (xExtra / 2f).coerceAtLeast(0f) to (yExtra / 2f).coerceAtLeast(0f)
}

/**
 * 把当前 scale/offset 映射回原图坐标，裁一块正方形，缩放到 256×256，输出 JPEG。
 * 如果裁剪失败返回 null。
 */
private fun renderSquareJpeg(
    src: Bitmap,
    dPx: Float,
    scale: Float,
    offset: Offset,
): ByteArray? = runCatching {
    val srcW = src.width.toFloat()
    val srcH = src.height.toFloat()
    // This is the same cover scale as displayScale in the screen, so box pixels and bitmap pixels
    // relate through totalScale exactly as in the preview.
    val baseScale = max(dPx / srcW, dPx / srcH)
    val totalScale = baseScale * scale

    // 视口边长在原图上对应的像素数
    val viewportInSrc = dPx / totalScale
    // Clamped to the shorter bitmap side so the square fits, and to at least 1 pixel.
    val squareSize = viewportInSrc.coerceAtMost(min(srcW, srcH)).coerceAtLeast(1f)

    // 视口中心在原图上的映射坐标（注意 translation 影响）
    val centerInSrcX = (srcW / 2f) - (offset.x / totalScale)
    val centerInSrcY = (srcH / 2f) - (offset.y / totalScale)
    val half = squareSize / 2f
    // Worked case: a 2000×1000 bitmap, a 1000-pixel box, scale 2 and offset (200, 0) give
    // totalScale 2, square 500 and center (900, 500), so left is 650 and top is 250 after clamping
    // into the bitmap.
    val left = (centerInSrcX - half).coerceIn(0f, (srcW - squareSize).coerceAtLeast(0f))
    val top = (centerInSrcY - half).coerceIn(0f, (srcH - squareSize).coerceAtLeast(0f))

    // left.toInt() + w stays within the width because left is at most srcW - squareSize and both
    // values are rounded down; the same holds for top and the height.
    val w = squareSize.toInt()
    val cropped = Bitmap.createBitmap(src, left.toInt(), top.toInt(), w, w)
    val resized = Bitmap.createScaledBitmap(cropped, 256, 256, true)
    ByteArrayOutputStream().use { out ->
        resized.compress(Bitmap.CompressFormat.JPEG, 88, out)
        // createBitmap and createScaledBitmap can return their input unchanged, so the identity
        // checks keep src, which the screen still draws, from being recycled. The copies are
        // recycled only after compress has finished with them.
        if (cropped !== src) cropped.recycle()
        if (resized !== cropped) resized.recycle()
        out.toByteArray()
    }
}.getOrNull()
