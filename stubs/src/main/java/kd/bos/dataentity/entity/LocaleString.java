/*
 * Host stand-in (SDK): a text with one value per language; the stand-in keeps one value and
 * answers it for every language.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public String get(String lang) {
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    public String getLocaleValue_en() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
