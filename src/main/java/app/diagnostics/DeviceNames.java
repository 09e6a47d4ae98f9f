package app.diagnostics;

import android.os.Build;

public abstract class DeviceNames {

    /**
     * Uppercases only the first character; empty or null input gives "".
     */
    private static String capitalize(String s) {
        if(s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if(Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker, so a model already starting with it is used alone.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
}
