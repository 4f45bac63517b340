/*
 * Host stand-in: runs an entity operation as the platform does: the plug-ins its metadata lists get
 * onPreparePropertys and onAddValidators, the validators run and drop the records they refuse,
 * then beforeExecuteOperationTransaction (which may cancel), the work of the operation's type
 * (save, delete, enable, disable, submit, audit or none), endOperationTransaction and
 * afterExecuteOperationTransaction.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        MainEntityType type = Meta.requireType(entity);
        Meta.OpMeta op = Meta.operation(entity, opKey);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : op.plugins) {
            AbstractOperationServicePlugIn plugin = newInstance(className);
            plugin.initialize(type, opOption, result);
            plugins.add(plugin);
        }
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(new PreparePropertysEventArgs());
            }
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(validators);
            }
            List<ExtendedDataEntity> valid = new ArrayList<>();
            DynamicObject[] all = objects == null ? new DynamicObject[0] : objects;
            for (int i = 0; i < all.length; i++) {
                valid.add(new ExtendedDataEntity(all[i], i));
            }
            for (AbstractValidator validator : validators.getValidators()) {
                validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
                validator.setOperateKey(opKey);
                validator.setOption(opOption);
                validator.validate();
                validator.getErrors().forEach(result::addErrorInfo);
                valid.removeAll(validator.getFailed());
            }
            if (valid.isEmpty() && all.length > 0) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
            }
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
            DynamicObject[] data = before.getDataEntities();
            work(op, entity, data);
            // Nothing here runs inside a database transaction, and beginOperationTransaction is
            // never called. A KDBizException from a later plug-in step therefore leaves the rows
            // that work already wrote in place. The platform calls beginOperationTransaction
            // before the operation's work and rolls the transaction back when it fails.
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(new EndOperationTransactionArgs(opKey, data));
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data));
            }
            for (DynamicObject obj : data) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.addErrorInfo(new OperateErrorInfo(null, e.getMessage()));
        }
        return result;
    }

    private static void work(Meta.OpMeta op, String entity, DynamicObject[] data) {
        Map<String, Object> set = new LinkedHashMap<>(op.set);
        String type = op.type == null ? "" : op.type;
        if ("save".equals(type)) {
            for (DynamicObject obj : data) {
                if (obj.containsProperty("modifytime")) {
                    obj.set("modifytime", new java.util.Date());
                }
            }
            Orm.save(data);
            return;
        }
        if ("delete".equals(type)) {
            Orm.delete(entity, Arrays.stream(data).map(DynamicObject::getPkValue).toArray());
            return;
        }
        if (set.isEmpty()) {
            String[] field = DEFAULT_SETS.get(type);
            if (field == null) {
                return;
            }
            set.put(field[0], field[1]);
        }
        for (DynamicObject obj : data) {
            set.forEach(obj::set);
        }
        // a status operation writes only its own fields onto the stored records
        DynamicObject[] stored = Orm.load(entity, Arrays.stream(data).map(DynamicObject::getPkValue).toArray());
        for (DynamicObject obj : stored) {
            set.forEach(obj::set);
        }
        Orm.save(stored);
    }

    private static final Map<String, String[]> DEFAULT_SETS = new LinkedHashMap<>();

    static {
        DEFAULT_SETS.put("enable", new String[]{"enable", "1"});
        DEFAULT_SETS.put("disable", new String[]{"enable", "0"});
        DEFAULT_SETS.put("submit", new String[]{"status", "B"});
        DEFAULT_SETS.put("audit", new String[]{"status", "C"});
        DEFAULT_SETS.put("unaudit", new String[]{"status", "A"});
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
