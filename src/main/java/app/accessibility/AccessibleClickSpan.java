/*
 * Turns a tap on a span of text into an accessibility action. Each span stores its own id, and a
 * click passes that id in a Bundle to the stored node info's performAction, together with the
 * stored action id.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibleClickSpan extends ClickableSpan {
    public final int spanId;
    public final AccessibilityNodeInfoCompat handler;
    public final int actionId;

    public AccessibleClickSpan(int spanId, AccessibilityNodeInfoCompat handler, int actionId) {
        this.spanId = spanId;
        this.handler = handler;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View widget) {
        Bundle args = new Bundle();
        // The span id goes under this fixed key so the action handler can tell which span in the
        // text was clicked.
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        handler.performAction(actionId, args);
    }
}
