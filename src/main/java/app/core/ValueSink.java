/*
 * Consumer whose action depends on kind. Kind 0 appends a string to a list, kind 1 formats a
 * QuoteSnapshot into a TextView, and every other kind passes a JSONObject to
 * SeasonTaskPanel.handleMessage. The target and value types must match the kind, or the casts
 * throw.
 */
package app.core;

import android.widget.TextView;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ValueSink implements Consumer {
    public final int kind;
    public final Object target;

    public ValueSink(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                ((ArrayList) target).add((String) value);
                break;
            case 1:
                QuoteSnapshot quote = (QuoteSnapshot) value;
                TextView out = (TextView) target;
                String sourceLabel;
                // Any source kind not listed gets the generic "not recorded" label. A null
                // sourceKind would throw, because a switch on a null string does.
                switch (quote.sourceKind) {
                    case "test-only":
                        sourceLabel = "界面测试数据";
                        break;
                    case "first_party_collector":
                        sourceLabel = "自有交易行采集";
                        break;
                    case "third_party_reference":
                        sourceLabel = "第三方参考价";
                        break;
                    case "mixed_incremental":
                        sourceLabel = "综合采集与参考价";
                        break;
                    default:
                        sourceLabel = "来源类型未记录";
                }
                // Shows month-day and time to six fractional digits in the device zone. withZone
                // supplies that zone, which formatting needs when observedAt carries no zone of
                // its own.
                out.setText(
                        DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSSSSS")
                                        .withZone(ZoneId.systemDefault())
                                        .format(quote.observedAt)
                                + "\n历史售价 "
                                + RecipeState.formatCoins(quote.price)
                                + " · "
                                + sourceLabel
                                + "\n当时报价有效至 "
                                + RecipeState.formatTime(quote.expiresEpochMillis)
                                + " · 历史记录");
                break;
            default:
                JSONObject message = (JSONObject) value;
                ((SeasonTaskPanel) target).handleMessage(message);
                break;
        }
    }

}
