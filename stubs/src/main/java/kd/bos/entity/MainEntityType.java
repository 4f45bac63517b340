/*
 * Host stand-in (SDK): the type of an entity or form read from the stand-in's metadata.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String bizAppNumber;

    public MainEntityType(String name) {
        super(name);
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    /** The platform's app id; the stand-in uses the app number as id. */
    public String getAppId() {
        return bizAppNumber;
    }
}
