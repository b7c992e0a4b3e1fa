// Stand-in for ML Kit's text recognizer (ML Kit is not served by the registries here). It hands the recognition to
// Debian's tesseract (packages tesseract-ocr and tesseract-ocr-chi-sim): the image goes to it as a grayscale PGM, and
// its TSV output's words are joined into one block per tesseract block, with the block's bounding box.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TextRecognizer {
    private final String language;

    TextRecognizer(String language) {
        this.language = language;
    }

    /**
     * Unlike ML Kit, whose process returns a task that finishes later off the calling thread, this
     * stub runs tesseract on the calling thread and returns a task that has already finished, so
     * the call blocks until recognition ends.
     */
    public Task<Text> process(InputImage image) {
        try {
            return Tasks.forResult(new Text(recognize(image.bitmap)));
        } catch (IOException | InterruptedException e) {
            return Tasks.forException(e);
        }
    }

    private List<Text.TextBlock> recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File pgm = File.createTempFile("ocr", ".pgm");
        try {
            writeGray(bitmap, pgm);
            Process process = new ProcessBuilder("tesseract", pgm.getPath(), "stdout", "-l", language, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("tesseract failed with exit code " + process.exitValue());
            return blocks(tsv);
        } finally {
            pgm.delete();
        }
    }

    private static void writeGray(Bitmap bitmap, File file) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(("P5\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            for (int p : pixels) {
                out.write((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
            }
        }
    }

    /** Columns: level page block paragraph line word left top width height confidence text; words are level 5. */
    private static List<Text.TextBlock> blocks(String tsv) {
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        Map<String, Rect> boxes = new LinkedHashMap<>();
        for (String line : tsv.split("\n")) {
            String[] c = line.split("\t");
            if (c.length < 12 || !c[0].equals("5") || c[11].isBlank()) continue;
            String key = c[1] + "/" + c[2];
            int left = Integer.parseInt(c[6]);
            int top = Integer.parseInt(c[7]);
            Rect word = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
            StringBuilder text = texts.computeIfAbsent(key, k -> new StringBuilder());
            String w = c[11].trim();
            // Words of one block are joined with no line breaks, and with a space only between two
            // ASCII letters or digits, whereas ML Kit's block text keeps its lines apart with
            // newlines.
            if (text.length() > 0 && isLatin(text.charAt(text.length() - 1)) && isLatin(w.charAt(0))) text.append(' ');
            text.append(w);
            Rect box = boxes.get(key);
            if (box == null) boxes.put(key, word);
            else box.union(word);
        }
        List<Text.TextBlock> result = new ArrayList<>();
        for (String key : texts.keySet()) result.add(new Text.TextBlock(texts.get(key).toString(), boxes.get(key)));
        return result;
    }

    private static boolean isLatin(char ch) {
        return ch < 0x80 && Character.isLetterOrDigit(ch);
    }
}
