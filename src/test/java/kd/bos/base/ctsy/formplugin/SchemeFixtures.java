package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Fixtures;

/** Data of the distribution scheme tests: tenants with link sources, data copies, schemes typed in the form. */
public final class SchemeFixtures {
    private SchemeFixtures() {
    }

    /** A tenant whose isclinkid names an integration link that has a data source. */
    public static DynamicObject tenant(String number) {
        DynamicObject link = Fixtures.saved("isc_database_link", "number", "L-" + number);
        Fixtures.saved("isc_data_source", "number", "SRC-" + number, "dblink", link.getPkValue());
        return Fixtures.saved("ctsy_tenant", "number", number, "name", "租户" + number, "tenantid", "tn-" + number,
                "tenanttype", "1", "enable", "1", "isclinkid", String.valueOf(link.getPkValue()));
    }

    /**
     * A data copy into the entity: its source schema has the properties number and name, its
     * target (numbered as the entity) the events save and audit; it declares the parameter orgid and
     * a fixed filter number = 01.
     */
    public static DynamicObject dataCopy(String number, String entity) {
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        source.set("number", number + "-SRC");
        row(source, "prop_entryentity", "prop_name", "number", "prop_label", "编码");
        row(source, "prop_entryentity", "prop_name", "name", "prop_label", "名称");
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        target.set("number", entity);
        target.set("full_name", entity);
        row(target, "event_entryentity", "event_number", "save", "event_label", "保存");
        row(target, "event_entryentity", "event_number", "audit", "event_label", "审核");
        SaveServiceHelper.save(new DynamicObject[]{source, target});
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        copy.set("number", number);
        copy.set("name", number);
        copy.set("source_schema", source.getPkValue());
        copy.set("target_schema", target.getPkValue());
        row(copy, "param_entries", "params_name", "orgid", "params_label", "组织", "params_data_type", "string");
        row(copy, "filter_entries", "filter_column", "number", "filter_label", "编码", "filter_compare", "=",
                "filter_value_fixed", "01");
        SaveServiceHelper.save(new DynamicObject[]{copy});
        return copy;
    }

    private static void row(DynamicObject obj, String entry, Object... fieldValues) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }

    /** The console lines that fill a new, enabled scheme (no switch on, not saved yet). */
    public static String[] scheme(String number, String entity, DynamicObject copy, DynamicObject... tenants) {
        List<String> lines = new ArrayList<>(Arrays.asList("open ctsy_distribut_scheme", "set number " + number,
                "set name 方案" + number, "set distributionobject " + entity, "set enable 1"));
        if (copy != null) {
            lines.add("set iscdataid " + copy.getPkValue());
        }
        lines.add("set multenantid " + Arrays.stream(tenants).map(t -> String.valueOf(t.getPkValue())).collect(Collectors.joining(",")));
        return lines.toArray(new String[0]);
    }

    public static long schemeId(String number) {
        return QueryServiceHelper.queryOne("ctsy_distribut_scheme", "id",
                new QFilter[]{new QFilter("number", "=", number)}).getLong("id");
    }

    /** The triggers of a scheme (found by their numbers), by number. */
    public static DynamicObjectCollection triggers(String scheme) {
        return QueryServiceHelper.query("isc_data_copy_trigger", "id,number,name,trigger_type,enable,new_target_system",
                new QFilter[]{new QFilter("number", "like", scheme + "\\_%")}, "number");
    }

    /** Number and enable flag of each trigger of the scheme, as "number=enable". */
    public static List<String> triggerStates(String scheme) {
        return triggers(scheme).stream().map(t -> t.getString("number") + "=" + t.getString("enable")).collect(Collectors.toList());
    }

    /** The links of a scheme, as "tenant number/type". */
    public static List<String> links(String scheme) {
        return QueryServiceHelper.query("ctsy_dist_trigger", "tenantid.number,trigger_type",
                new QFilter[]{new QFilter("distid", "=", schemeId(scheme))}, "tenantid.number,trigger_type").stream()
                .map(l -> l.getString("tenantid.number") + "/" + l.getString("trigger_type")).collect(Collectors.toList());
    }

    /** The runs sent to the data copy service for a scheme's triggers, as "trigger params sync". */
    public static List<String> executions(String scheme) {
        return QueryServiceHelper.query("isc_data_copy_execution", "trigger.number,params,sync",
                new QFilter[]{new QFilter("trigger.number", "like", scheme + "\\_%")}, "id").stream()
                .map(e -> e.getString("trigger.number") + " " + e.getString("params") + " " + e.getBoolean("sync"))
                .collect(Collectors.toList());
    }
}
