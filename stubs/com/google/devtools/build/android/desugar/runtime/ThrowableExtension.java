// Stand-in for the desugar runtime's ThrowableExtension (a helper that Android's desugaring
// compiler injects; no library serves it): prints a throwable's stack trace.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
