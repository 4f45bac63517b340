/*
 * Host stand-in (SDK): the outcome of an operation: the keys it succeeded for, its errors (from
 * validators and plug-ins) and its message.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success && allErrorInfo.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> ids) {
        successPkIds.clear();
        successPkIds.addAll(ids);
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(isSuccess() ? "success" : "failed");
        if (message != null && !message.isEmpty()) {
            s.append(": ").append(message);
        }
        s.append(" pks=").append(successPkIds);
        for (OperateErrorInfo info : allErrorInfo) {
            s.append("\n  ").append(info.getLevel()).append(' ').append(info);
        }
        return s.toString();
    }
}
