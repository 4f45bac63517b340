/*
 * Host stand-in: the platform's reference check on delete, as an operation plug-in that an entity's
 * metadata lists on its delete operation. A record that a reference field of another entity still
 * points at is refused, unless that entity is named in the option "ignorerefentityids".
 */
package standin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

public class ReferenceCheck extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entity = billEntityType.getName();
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                List<String> ignored = Arrays.asList(getOption().getVariableValue("ignorerefentityids", "").split(","));
                for (ExtendedDataEntity row : dataEntities) {
                    String by = referencedBy(entity, row.getDataEntity().getPkValue(), ignored);
                    if (by != null) {
                        addErrorMessage(row, "数据已被“" + by + "”引用，不能删除。");
                    }
                }
            }
        });
    }

    private static String referencedBy(String entity, Object pk, List<String> ignored) {
        for (String key : Meta.entityKeys()) {
            if (ignored.contains(key)) {
                continue;
            }
            for (IDataEntityProperty p : Meta.requireType(key).getProperties()) {
                if (p instanceof DynamicProperty && ((DynamicProperty) p).isRef() && !((DynamicProperty) p).isCollection()
                        && entity.equals(((DynamicProperty) p).getRefEntity())
                        && Orm.count(key, new QFilter[]{new QFilter(p.getName(), "=", pk)}) > 0) {
                    return key;
                }
            }
        }
        return null;
    }
}
