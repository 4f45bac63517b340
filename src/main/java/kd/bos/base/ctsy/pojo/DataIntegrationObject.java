/*
 * Models one integration object as a tree. Each node records its own properties, maps reference
 * properties to related objects, maps entry properties to entry object keys, and holds child nodes
 * for those entries. Callers build a node, register properties with addRef and attach child nodes
 * with addEntry. After that, dotted paths such as "items.material" are resolved by existProp and
 * getRefEntityId, which strip one segment per level and recurse into the matching child.
 */
package kd.bos.base.ctsy.pojo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 主主的对象，含上下游关联、明细、数据集成组、数据集成对象
 */
public class DataIntegrationObject {
    //本地对象信息ID
    private Object id;

    //数据集成对象
    private String  number;

    //数据集成组
    private Object group;

    //选择的对应对象
    private String entity;

    //普通属性
    private Set<String> ordinaryProps = new HashSet<>(16);
    //关联属性，属性=关联对象
    private Map<String, String> refEntity = new HashMap<>(16);

    //明细属性，属性=明细对象
    private Map<String, String> entryEntity = new HashMap<>(16);

    //明细对象，明细对象=数据集成对象
    private Map<String, DataIntegrationObject> entries = new HashMap<>(16);

    public DataIntegrationObject(Object id, String number, Object group, String entity) {
        this.id = id;
        this.number = number;
        this.group = group;
        this.entity = entity;
    }

    /**
     * 添加关联属性
     * @param prop 本地对象属性
     * @param object 数据集成对象
     */
    public boolean addRef(String prop, String object, String type){
        // Every property is recorded as ordinary whatever its type, so existProp also finds entry
        // and reference properties.
        ordinaryProps.add(prop);
        // "ENTRIES" returns false to mark a property that leads to an entry object. An
        // unrecognised type only records the ordinary property and returns true.
        if ("ENTRIES".equals(type)){
            this.entryEntity.put(prop, object);
            return false;
        }

        if ("REF".equals(type)) {
            this.refEntity.put(prop, object);
        }
        return true;
    }

    /**
     * 添加明细
     * @param attribute 本地对象属性
     * @param object 数据集成对象
     */
    public void addEntry(String attribute, DataIntegrationObject object){
        // The first node stored for a key is kept, and later calls with the same key are ignored;
        // a null node is not stored at all.
        this.entries.computeIfAbsent(attribute, key->object);
    }


    public String getRefEntityId(String propId){
        return propId.contains(".")? getEntryRefEntity(propId): this.refEntity.get(propId);
    }

    private String getEntryRefEntity(String propId){
        // Only the first dot is split. For "items.material", "items" is looked up in entryEntity,
        // and the resulting entry object key must be the key addEntry used in entries. "a.b.c"
        // recurses into the child with "b.c".
        String prop = propId.substring(0, propId.indexOf("."));
        String object = this.entryEntity.get(prop);
        // A blank or missing mapping at any level ends the lookup with null instead of throwing.
        if (StringUtils.isBlank(object)) {
            return null;
        }
        DataIntegrationObject integrationOb = this.entries.get(object);
        if (null == integrationOb){
            return null;
        }

        propId = propId.substring(propId.indexOf(".") + 1);
        return integrationOb.getRefEntityId(propId);
    }

    /**
     * 本地属性是否在数据集成中存在
     * @param attribute 本地属性
     * @return boolean
     */
    public boolean existProp(String attribute){
        return attribute.contains(".")? existEntryProp(attribute) : ordinaryProps.contains(attribute);
    }

    private boolean existEntryProp(String attribute){
        String prop = attribute.substring(0, attribute.indexOf("."));
        String object = this.entryEntity.get(prop);
        if (StringUtils.isBlank(object)) {
            return false;
        }
        DataIntegrationObject integrationOb = this.entries.get(object);
        if (null == integrationOb){
            return false;
        }

        attribute = attribute.substring(attribute.indexOf(".") + 1);
        // The child checks the remainder against its own ordinaryProps, so the path is true only
        // if the entry node registered that property via addRef.
        return integrationOb.existProp(attribute);
    }

    /**
     * 构建唯一对象映射表
     * @param vs
     * @return Map
     */
    public static Map<String, DataIntegrationObject> buildUniqueInteObMap(Collection<DataIntegrationObject> vs){
        Map<String, DataIntegrationObject> map = new HashMap<>(16);
        // Each node adds one key per entry object it maps, shaped group-key: group 7 with entry
        // object "bd_unit" gives "7-bd_unit". Nodes without entries add nothing, and on a shared
        // key the node iterated last wins.
        vs.forEach(v->{
            v.getEntryEntity().values().forEach(num->{
                map.put(v.getGroup() +"-"+ num, v);
            });
        });

        return map;
    }



    public String getUniqueKey(){
        return this.group + "-" + this.number;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getGroup() {
        return group;
    }

    public void setGroup(Object group) {
        this.group = group;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Map<String, String> getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(Map<String, String> refEntity) {
        this.refEntity = refEntity;
    }

    public Map<String, DataIntegrationObject> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, DataIntegrationObject> entries) {
        this.entries = entries;
    }

    public Map<String, String> getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(Map<String, String> entryEntity) {
        this.entryEntity = entryEntity;
    }
}
