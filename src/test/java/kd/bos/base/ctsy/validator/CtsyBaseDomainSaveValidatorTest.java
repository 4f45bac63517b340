/*
 * Runs the full ctsy_domain save operation and checks the validator's two refusals: a second
 * domain for an entity that already has one, and a change to the entity of a stored domain. Entity
 * numbers are taken at run time from bos_entityobject, limited to base-form entities that no
 * domain uses yet.
 */
package kd.bos.base.ctsy.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Saving ctsy_domain runs CtsyBaseDataDomainSavePlugin and its CtsyBaseDomainSaveValidator. */
class CtsyBaseDomainSaveValidatorTest {

    private static OperationResult save(DynamicObject domain) {
        // Returns the operation result, so a refusal shows as isSuccess false and the test reads
        // its messages.
        return OperationServiceHelper.executeOperate("save", "ctsy_domain", new DynamicObject[]{domain}, OperateOption.create());
    }

    private static DynamicObject domain(String entity) {
        DynamicObject domain = BusinessDataServiceHelper.newDynamicObject("ctsy_domain");
        domain.set("basedataid", entity);
        return domain;
    }

    @Test
    void aSecondRecordOfARegisteredEntityAndAChangedEntityAreRefused() {
        // Entities that already have a domain are left out below, so the first save of first is
        // not refused as a duplicate.
        List<Object> taken = QueryServiceHelper.query("ctsy_domain", "basedataid", null).stream()
                .map(r -> r.get("basedataid")).collect(Collectors.toList());
        List<String> free = QueryServiceHelper.query("bos_entityobject", "number",
                new QFilter[]{new QFilter("modeltype", "=", "BaseFormModel"), new QFilter("number", "not in", taken)})
                .stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
        // The last two free entities in sorted order; this needs at least two free ones, or get
        // fails.
        String first = free.get(free.size() - 1);
        String other = free.get(free.size() - 2);
        DynamicObject saved = domain(first);
        assertTrue(save(saved).isSuccess());
        // The save fills the domain's number with its entity number.
        assertEquals(first, saved.getString("number"));

        OperationResult twin = save(domain(first));
        assertFalse(twin.isSuccess());
        assertTrue(twin.toString().contains(first + "：基础资料已存在，请选择其他基础资料。"), twin.toString());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "ctsy_domain");
        stored.set("basedataid", other);
        // Changing basedataid on the stored domain is refused, and the stored number stays that of
        // the first entity.
        OperationResult changed = save(stored);
        assertFalse(changed.isSuccess());
        assertTrue(changed.toString().contains(other + "：基础资料类型不允许修改。"), changed.toString());
        assertEquals(first, BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "ctsy_domain").getString("number"));
    }
}
