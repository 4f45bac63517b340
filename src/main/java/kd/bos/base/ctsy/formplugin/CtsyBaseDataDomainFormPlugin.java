/*
 * Drives the form for a single ctsy_domain record, where the user picks one base data entity.
 * Before the picker opens, the choices are limited to BaseFormModel entities whose number is not
 * yet in t_ctsy_basedata. After a pick, the number is rejected if a ctsy_domain record already
 * holds it; otherwise the entity's number and name are copied onto the form. A record loaded from
 * the database has the pick field locked.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.ctsy.common.CTSYParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtsyBaseDataDomainFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String BASE_DATA_FIELD = "basedataid";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit baseData = this.getView().getControl(BASE_DATA_FIELD);
		// Without this registration, beforeF7Select would never run for the base data field.
		baseData.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String property = event.getProperty().getName();
		if (BASE_DATA_FIELD.equalsIgnoreCase(property)) {
			List<QFilter> qFilters = new ArrayList<>(2);
			qFilters.add(new QFilter("modeltype", QCP.in, "BaseFormModel"));

			// exclude base data already registered in t_ctsy_basedata
			List<Object> entityPks = new ArrayList<>(10);
			// Reads every registered value each time the picker opens, so entries added since the
			// form was loaded are hidden as well.
			try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata, "select fbasedatafield from t_ctsy_basedata")) {
				ds.forEach(row -> entityPks.add(row.get("fbasedatafield")));
			}

			qFilters.add(new QFilter("number", QCP.not_in, entityPks));

			event.setCustomQFilters(qFilters);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty pro = e.getProperty();
		if (BASE_DATA_FIELD.equalsIgnoreCase(pro.getName())) {
			DynamicObject object = (DynamicObject) this.getModel().getValue(BASE_DATA_FIELD);
			// Clearing the field leaves it null, so nothing is checked or copied.
			if (object == null) return;

			String number = object.getString("number");
			QFilter[] filters = { new QFilter("number", QCP.equals, number) };
			Map<Object, DynamicObject> existingDomains =
					BusinessDataServiceHelper.loadFromCache(CTSYParam.CTSY_DOMAIN, "id,name", filters);

			// A non-empty map means a domain record already holds this number, and throwing here
			// leaves number and name unset.
			if (!CollectionUtils.isEmpty(existingDomains)) {
				throw new KDBizException(
						ResManager.loadKDString("基础资料已存在，请选择其他基础资料。", "CtsyBaseDataDomainFormPlugin_0", CTSYParam.SYSTEM_TYPE));
			}

			this.getModel().setValue("number", object.getString("number"));
			this.getModel().setValue("name", object.getString("name"));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Only saved records are locked, so a new record can still choose its entity but an
		// existing one cannot switch to another.
		if (this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
			this.getView().setEnable(false, BASE_DATA_FIELD);
		}
	}
}
