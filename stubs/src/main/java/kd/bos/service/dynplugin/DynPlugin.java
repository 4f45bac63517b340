/*
 * Host stand-in (SDK): the definition of a dynamic plug-in.
 */
package kd.bos.service.dynplugin;

public class DynPlugin {
    private String className;
    private String bizapp;
    private String client;
    private String eventmethod;
    private String codeType;
    private String interfacetype;
    private String isv;
    private String number;
    private String plugindesc;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getBizapp() {
        return bizapp;
    }

    public void setBizapp(String bizapp) {
        this.bizapp = bizapp;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getEventmethod() {
        return eventmethod;
    }

    public void setEventmethod(String eventmethod) {
        this.eventmethod = eventmethod;
    }

    public String getCodeType() {
        return codeType;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public String getInterfacetype() {
        return interfacetype;
    }

    public void setInterfacetype(String interfacetype) {
        this.interfacetype = interfacetype;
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

    public String getPlugindesc() {
        return plugindesc;
    }

    public void setPlugindesc(String plugindesc) {
        this.plugindesc = plugindesc;
    }
}
