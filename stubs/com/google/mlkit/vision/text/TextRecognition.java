// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (not served on Maven Central):
// getClient() returns a TextRecognizer that hands the recognition to Tesseract through tess4j
// (Debian's tesseract-ocr with its English data; TESSDATA_PREFIX may name another tessdata folder).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

public class TextRecognition {
    static final String[] TESSDATA = {
            "/usr/share/tesseract-ocr/5/tessdata", "/usr/share/tesseract-ocr/4.00/tessdata", "/usr/share/tessdata"};

    static {
        // One OpenMP thread: the crops are tiny, and on a busy machine Tesseract's OpenMP threads
        // wait on each other for seconds. OpenMP reads this when libtesseract loads, i.e. later.
        if (System.getenv("OMP_THREAD_LIMIT") == null && !Platform.isWindows()) CLibrary.INSTANCE.setenv("OMP_THREAD_LIMIT", "1", 0);
    }

    interface CLibrary extends Library {
        CLibrary INSTANCE = Native.load("c", CLibrary.class);

        int setenv(String name, String value, int overwrite);
    }

    public static TextRecognizer getClient() {
        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(dataPath());
        tesseract.setLanguage("eng");
        // One uniform block of text: the app reads small crops such as an icon's count corner.
        tesseract.setPageSegMode(ITessAPI.TessPageSegMode.PSM_SINGLE_BLOCK);
        return new TextRecognizer() {
            @Override
            public Text process(Bitmap bitmap) {
                return recognize(tesseract, bitmap);
            }

            @Override
            public void close() {
            }
        };
    }

    static String dataPath() {
        String prefix = System.getenv("TESSDATA_PREFIX");
        if (prefix != null && new File(prefix).isDirectory()) return prefix;
        for (String path : TESSDATA) {
            if (new File(path, "eng.traineddata").isFile()) return path;
        }
        return TESSDATA[0];
    }

    static Text recognize(Tesseract tesseract, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        List<BufferedImage> images = Collections.singletonList(image);
        List<Word> blockWords;
        List<Word> lineWords;
        List<Word> words;
        synchronized (tesseract) {
            blockWords = tesseract.getWords(images, ITessAPI.TessPageIteratorLevel.RIL_BLOCK);
            lineWords = tesseract.getWords(images, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE);
            words = tesseract.getWords(images, ITessAPI.TessPageIteratorLevel.RIL_WORD);
        }
        // Words go to the first line that contains their centre, lines to the first such block.
        List<List<Text.Element>> lineElements = new ArrayList<>();
        for (Word ignored : lineWords) lineElements.add(new ArrayList<>());
        for (Word word : words) {
            Rect box = toRect(word);
            int index = indexOf(lineWords, box);
            if (index >= 0) {
                lineElements.get(index).add(new Text.Element(word.getText().trim(), box, word.getConfidence() / 100f, 0f));
            }
        }
        List<List<Text.Line>> blockLines = new ArrayList<>();
        for (Word ignored : blockWords) blockLines.add(new ArrayList<>());
        for (int i = 0; i < lineWords.size(); i++) {
            Rect box = toRect(lineWords.get(i));
            int index = indexOf(blockWords, box);
            if (index >= 0) blockLines.get(index).add(new Text.Line(lineWords.get(i).getText().trim(), box, lineElements.get(i)));
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < blockWords.size(); i++) {
            String text = blockWords.get(i).getText().trim();
            blocks.add(new Text.TextBlock(text, toRect(blockWords.get(i)), blockLines.get(i)));
            if (all.length() > 0) all.append('\n');
            all.append(text);
        }
        return new Text(all.toString(), blocks);
    }

    static Rect toRect(Word word) {
        java.awt.Rectangle box = word.getBoundingBox();
        return new Rect(box.x, box.y, box.x + box.width, box.y + box.height);
    }

    static int indexOf(List<Word> containers, Rect box) {
        for (int i = 0; i < containers.size(); i++) {
            if (toRect(containers.get(i)).contains(box.centerX(), box.centerY())) return i;
        }
        return -1;
    }
}
