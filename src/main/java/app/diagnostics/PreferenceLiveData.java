package app.diagnostics;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.LiveData;

/**
 * Keeps SharedPreferences values as LiveData, reading each value lazily and caching it.
 */
public abstract class PreferenceLiveData {

    protected SharedPreferences preferences;

    protected PreferenceLiveData(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Common base: the value is cached in value and reloaded from preferences once needsLoad is
     * set.
     */
    private abstract class BasePreferenceLiveData extends LiveData {

        SharedPreferences sharedPreferences;
        String key;
        Object defaultValue;

        protected Object value = null;
        protected boolean needsLoad = true;

        BasePreferenceLiveData(SharedPreferences sharedPreferences, String key, Object defaultValue) {
            this.sharedPreferences = sharedPreferences;
            this.key = key;
            this.defaultValue = defaultValue;

            // setValue is only allowed on the main thread; other threads must postValue.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                // Runs before subclass constructors finish, so getValue here sees only fields this
                // base class has set.
                super.setValue(getValue());
            } else {
                super.postValue(getValue());
            }
        }

        @Override
        public abstract Object getValue();

        @Override
        public void setValue(Object value) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                super.setValue(value);
            } else {
                super.postValue(value);
            }
            // Marks the cache stale so the next getValue reads preferences again.
            needsLoad = true;
        }
    }

    public class BooleanPreferenceLiveData extends BasePreferenceLiveData {

        public BooleanPreferenceLiveData(SharedPreferences sharedPreferences, String key, Boolean defaultValue) {
            super(sharedPreferences, key, defaultValue);
        }

        @Override
        public void setValue(Object value) {
            // Writes go to preferences first, then through the base setValue, which notifies
            // observers and marks the cache stale.
            persistBoolean((Boolean) value);
        }

        @Override
        public final Boolean getValue() {
            return readBoolean();
        }

        Boolean readBoolean() {
            if (this.needsLoad) {
                // Unboxes the default, so a null default throws.
                this.value = sharedPreferences.getBoolean(this.key, (Boolean) this.defaultValue);
                this.needsLoad = false;
            }

            return (Boolean) this.value;
        }

        public void persistBoolean(Boolean value) {
            // apply() writes asynchronously; the next read may still hit the in-memory preferences
            // value.
            this.sharedPreferences.edit().putBoolean(this.key, value).apply();
            super.setValue(value);
        }
    }

    public class LongPreferenceLiveData extends BasePreferenceLiveData {

        public LongPreferenceLiveData(SharedPreferences sharedPreferences, String key, Long defaultValue) {
            super(sharedPreferences, key, defaultValue);
        }

        @Override
        public void setValue(Object value) {
            persistLong((Long) value);
        }

        @Override
        public final Long getValue() {
            return readLong();
        }

        Long readLong() {
            if (this.needsLoad) {
                // Unboxes the default, so a null default throws.
                this.value = sharedPreferences.getLong(this.key, (Long) this.defaultValue);
                this.needsLoad = false;
            }

            return (Long) this.value;
        }

        public void persistLong(Long value) {
            this.sharedPreferences.edit().putLong(this.key, value).apply();
            super.setValue(value);
        }
    }
}
