/*
 * Host stand-in (SDK): a validator added by an operation plug-in; the errors it adds drop their
 * records from the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final List<ExtendedDataEntity> failed = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), message));
        failed.add(dataEntity);
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public List<ExtendedDataEntity> getFailed() {
        return failed;
    }
}
