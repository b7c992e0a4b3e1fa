package com.miririx.keyboard.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.miririx.keyboard.net.ConversationTurn
import java.io.IOException

/** Reads a chat screenshot into turns with ML Kit's Chinese text recognizer. */
object OcrService {
    fun loadBitmap(ctx: Context, uri: Uri): Bitmap =
        ctx.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("读不了这张图")

    /** Blocking: recognises the text blocks and turns them, top to bottom, into turns by the side they sit on. */
    fun extract(bmp: Bitmap): List<ConversationTurn> {
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        val text = Tasks.await(recognizer.process(InputImage.fromBitmap(bmp, 0)))
        return text.textBlocks
            .filter { it.boundingBox != null }
            .sortedBy { it.boundingBox!!.top }
            .mapNotNull { block ->
                speakerAt(block.boundingBox!!.exactCenterX(), bmp.width)?.let { ConversationTurn(it, block.text) }
            }
    }

    /**
     * The side rule of a chat screen: a centre left of 40 % of the width is the peer's bubble, right of 60 % the
     * user's own; anything between (title, times) is no turn.
     */
    fun speakerAt(centerX: Float, width: Int): String? = when {
        centerX < width * 0.4f -> "peer"
        centerX > width * 0.6f -> "me"
        else -> null
    }
}
