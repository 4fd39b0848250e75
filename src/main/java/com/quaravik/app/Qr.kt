/*
 * Encodes a string into a square QR bit matrix with ZXing and copies it, pixel by pixel, into an
 * Android bitmap wrapped for Compose.
 */
package com.quaravik.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

// Renders the content as a QR code bitmap; null if encoding fails.
fun qrBitmap(content: String, size: Int = 512): ImageBitmap? = try {
    val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    // RGB_565 has no alpha channel, which suffices because every pixel is set to opaque black or
    // white.
    val b = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    for (x in 0 until size) for (y in 0 until size)
        b.setPixel(x, y, if (m[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    b.asImageBitmap()
} catch (_: Exception) { null }
