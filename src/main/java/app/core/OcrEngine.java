package app.core;

import android.content.Context;

import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;

/**
 * 文字识别引擎：创建识别客户端，TextScanner 的 recognizer 由持有扫描器的识别引擎取自这里。
 */
public final class OcrEngine {
    public final Context context;
    public final TextRecognizer recognizer;

    public OcrEngine(Context context) {
        this.context = context;
        this.recognizer = TextRecognition.getClient();
    }
}
