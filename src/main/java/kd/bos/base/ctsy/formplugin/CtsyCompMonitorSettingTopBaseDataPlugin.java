/*
 * Guards the key-object selection list opened from the settings form's F7 picker. It listens for
 * clicks on the OK button and cancels the click when more than ten list rows are selected.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 重点监控对象插件
 *
 */
public class CtsyCompMonitorSettingTopBaseDataPlugin extends AbstractListPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);

		if (evt.getSource() instanceof Button) {
			if ("btnok".equals(((Button) evt.getSource()).getKey())) {
				BillList bilList = getView().getControl("billlistap");
				// Exactly ten selected rows is allowed; only eleven or more are refused, with a
				// tip and the list left open.
				if (bilList.getSelectedRows().size() > 10) {
					evt.setCancel(true);
					getView().showTipNotification(ResManager.loadKDString("最多只能选10个基础资料。", "CtsyCompMonitorSettingTopBaseDataPlugin_0", "bos-base-formplugin"));
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
	}
}
