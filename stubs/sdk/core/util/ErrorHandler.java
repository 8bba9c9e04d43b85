package sdk.core.util;

/**
 * Stand-in for the crash-reporting SDK, which can't be had here: it reports nothing.
 */
public class ErrorHandler {

    public static class Settings {

        public void setEnabled(boolean enabled) {
        }
    }
}
