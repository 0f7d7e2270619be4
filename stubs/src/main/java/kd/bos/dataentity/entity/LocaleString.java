// Stand-in for the platform's LocaleString: a multi-language text, here holding one language.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * Keeps a single string that getLocaleValue, toString, equals and hashCode all use.
 */
public class LocaleString implements ILocaleString, Serializable {

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && Objects.equals(value, ((LocaleString) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
