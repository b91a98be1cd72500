/*
 * Stand-in for AHBottomNavigation's tab badge: a text with its colours.
 */
package com.aurelhubert.ahbottomnavigation.notification;

public class AHNotification {

    private String text = "";

    /**
     * The text and background colours are kept, but the bottom bar stub never draws them.
     */
    private int textColor;

    private int backgroundColor;

    public String getText() {
        return text;
    }

    public static class Builder {
        private final AHNotification notification = new AHNotification();

        public Builder setText(String text) {
            notification.text = text == null ? "" : text;
            return this;
        }

        public Builder setTextColor(int color) {
            notification.textColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            notification.backgroundColor = color;
            return this;
        }

        public AHNotification build() {
            return notification;
        }
    }
}
