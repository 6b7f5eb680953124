// Stand-in for MyDynamicToast: short toasts coloured by kind (error, warning, success).
package com.mydynamictoast;

import android.content.Context;

public class MyDynamicToast {

    public static void errorMessage(Context context, String message) {
        show(context, message, 0xFFE53935);
    }

    public static void warningMessage(Context context, String message) {
        show(context, message, 0xFFFB8C00);
    }

    public static void successMessage(Context context, String message) {
        show(context, message, 0xFF43A047);
    }

    private static void show(Context context, String message, int color) {
        MyCustomToast toast = new MyCustomToast(context);
        toast.setCustomMessageText(message);
        toast.setCustomMessageBackgroundColor(color);
        toast.show();
    }
}
