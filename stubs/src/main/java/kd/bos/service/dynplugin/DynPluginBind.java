/*
 * Host stand-in (SDK): the binding of a dynamic plug-in to a form (object type).
 */
package kd.bos.service.dynplugin;

public class DynPluginBind {
    private String objecttype;
    private String enable;
    private String isv;
    private String number;
    private String operationkey;
    private long dynpluginId;

    public String getObjecttype() {
        return objecttype;
    }

    public void setObjecttype(String objecttype) {
        this.objecttype = objecttype;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOperationkey() {
        return operationkey;
    }

    public void setOperationkey(String operationkey) {
        this.operationkey = operationkey;
    }

    public long getDynpluginId() {
        return dynpluginId;
    }

    public void setDynpluginId(long dynpluginId) {
        this.dynpluginId = dynpluginId;
    }
}
