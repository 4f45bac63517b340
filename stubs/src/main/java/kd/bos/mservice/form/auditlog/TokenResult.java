/*
 * Host stand-in (SDK): the reply of the open API's token call.
 */
package kd.bos.mservice.form.auditlog;

public class TokenResult {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String app_token;

        public String getApp_token() {
            return app_token;
        }

        public void setApp_token(String appToken) {
            this.app_token = appToken;
        }
    }
}
