package app.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent that, in debug mode, carries the stack trace of where it was created for tracing its
 * origin.
 */
public class DebugIntent extends Intent {
    public DebugIntent() {
        super();
        attachCreationStack();
    }

    private void attachCreationStack() {
        if (DiagnosticsConfig.isDebugMode()) {
            this.putExtra("CREATION_STACK_TRACE", Logger.stackTraceToString(new Error()));
        }
    }

    public DebugIntent(String action) {
        super(action);
        attachCreationStack();
    }

    public DebugIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
        attachCreationStack();
    }

    public DebugIntent(String action, Uri uri) {
        super(action, uri);
        attachCreationStack();
    }
}
