/*
 * Attaches CtsyNumberEditableDynamicFormPlugin to the current form at initialize time when it is
 * not already in the view's plugin list. It checks the plugin proxy's list by plugin name so the
 * plugin is never added twice. Otherwise it creates an instance by class name, sets its name and
 * view, and appends it, so the added plugin receives later events such as afterBindData. Failures
 * are logged, not rethrown.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.TypesContainer;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 为表单动态挂载编号可编辑插件
 */
public class CtsyNumberEditableLoaderFormPlugin extends AbstractBillPlugIn {

    private static final Log LOGGER = LogFactory.getLog(CtsyNumberEditableLoaderFormPlugin.class);
    private static final String ADD_PLUGIN = "kd.bos.base.ctsy.formplugin.CtsyNumberEditableDynamicFormPlugin";

    @Override
    public void initialize() {
        try {
            FormViewPluginProxy pluginProxy = getView().getService(FormViewPluginProxy.class);
            List<IFormPlugin> plugins = pluginProxy.getPlugIns();
            // The duplicate check compares plugin names, so the name set on the created instance
            // must stay equal to ADD_PLUGIN for later checks to find it.
            boolean isAddBdPlugin = false;
            for (IFormPlugin plugin : plugins) {
                if (ADD_PLUGIN.equals(plugin.getPluginName())) {
                    isAddBdPlugin = true;
                    break;
                }
            }
            if (!isAddBdPlugin) {
                IFormPlugin plugin = TypesContainer.createInstance(ADD_PLUGIN);
                plugin.setPluginName(ADD_PLUGIN);
                // The new instance needs the view before it runs, because its afterBindData reads
                // the model and view through it.
                plugin.setView(getView());
                plugins.add(plugin);
            }
        } catch (Exception e) {
            LOGGER.error("CtsyNumberEnableLoaderFormPlugin ERROR:", e);
        }
    }
}
