/*
 * Host stand-in (SDK): a property read from the stand-in's metadata. Its kind is one of text, int,
 * long, decimal, bool, date, ref, mulref, entry; refs name the referenced entity.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final String kind;
    private final String refEntity;
    private final LocaleString displayName;
    private String defaultValue;

    public DynamicProperty(String name, String alias, String kind, String refEntity, String displayName) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The value a new object starts with, as written in the metadata; null for the kind's own default. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** A property with no column: computed by plug-ins, never stored. */
    public boolean isDbIgnore() {
        return alias == null;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulref".equals(kind);
    }

    @Override
    public String toString() {
        return name;
    }
}
