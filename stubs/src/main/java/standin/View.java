/*
 * Host stand-in: an open form or list, driven as the platform's web client drives it. It loads the
 * form's plug-ins from the metadata, fires their events in the platform's order (initialize,
 * registerListener, afterCreateNewData, afterLoadData or afterCopyData, beforeBindData, afterBindData; then
 * propertyChanged, clicks, operations, call-backs), and keeps what the form shows: notifications,
 * messages, confirms, shown forms, client actions and control states. Every such effect is also
 * written to the console's output.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class View implements IListView {
    private static final Map<String, View> PAGES = new LinkedHashMap<>();
    private static final List<String> OUT = new ArrayList<>();
    private static final java.util.Set<BillList> DEFERRED = new java.util.LinkedHashSet<>();
    private static boolean deferring;
    private static final String MAIN_TABS = "_submaintab_";
    private static final List<String> ENTITY_OPS = Arrays.asList("save", "delete", "enable", "disable", "submit", "audit", "unaudit");

    private final FormShowParameter param;
    private final Meta.FormMeta meta;
    private final String entity;
    private final boolean list;
    private final View parent;
    private final Model model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, String> bigCache = new HashMap<>();
    private final List<View> children = new ArrayList<>();

    public final List<String> tips = new ArrayList<>();
    public final List<String> successes = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> clientCallBacks = new ArrayList<>();
    public final List<Object[]> actions = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private OperationResult lastResult;
    private Object returnData;
    private boolean closed;
    private Object copyFrom;

    private View(FormShowParameter param, View parent) {
        this.param = param;
        this.parent = parent;
        this.list = param instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
        Meta.FormMeta form = Meta.form(formId);
        if (list) {
            this.entity = form != null && form.entity != null ? form.entity : formId;
            this.meta = form != null && form.list != null ? form.list : new Meta.FormMeta();
        } else {
            this.entity = form != null ? form.entity : Meta.entity(formId) != null ? formId : null;
            this.meta = form != null ? form : new Meta.FormMeta();
        }
        MainEntityType type = !list && entity != null ? Meta.requireType(entity)
                : form != null && form.ownType != null && !list ? form.ownType : new MainEntityType(formId);
        this.model = new Model(this, type);
    }

    /** Opens a form (or list) with its plug-ins, as a child of parent when given. */
    public static View open(FormShowParameter param, View parent) {
        return open(param, parent, null);
    }

    /** Opens a form whose new data is a copy of the record copyFrom (when given). */
    private static View open(FormShowParameter param, View parent, Object copyFrom) {
        View view = new View(param, parent);
        view.copyFrom = copyFrom;
        param.replaceCustomParams(JSON.parseObject(JSON.toJSONString(param.getCustomParams())));
        PAGES.put(param.getPageId(), view);
        if (parent != null) {
            parent.children.add(view);
            param.setParentPageId(parent.getPageId());
        }
        view.start();
        return view;
    }

    private void start() {
        log(this, "[open] " + (list ? "list " + entity : param.getFormId()) + " page=" + getPageId()
                + (param.getCaption() != null ? " caption=" + param.getCaption() : "")
                + (param.getCustomParams().isEmpty() ? "" : " params=" + param.getCustomParams())
                + (list ? " filter=" + ((ListShowParameter) param).getListFilterParameter().all() : ""));
        createPlugins();
        if (list) {
            ListShowParameter lsp = (ListShowParameter) param;
            BillList billList = getControl("billlistap");
            billList.setup(entity, columns(), meta.orderBy, lsp.getListFilterParameter().all(), plugins);
        }
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        if (!list && entity != null && param.getPkId() != null) {
            model.load(param.getPkId());
            fire(p -> p.afterLoadData(e));
        } else if (copyFrom != null) {
            model.copy(copyFrom);
            fire(p -> p.afterCopyData(e));
        } else {
            model.createNew();
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        if (list) {
            BillList billList = getControl("billlistap");
            Object[] selected = ((ListShowParameter) param).getSelectedRows();
            if (selected != null) {
                billList.preselect(Arrays.stream(selected).filter(o -> o != null).toArray());
            }
            billList.refresh();
        }
        model.setDataChanged(false);
    }

    private String columns() {
        if (meta.columns != null) {
            return meta.columns;
        }
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : Meta.requireType(entity).getProperties()) {
            if (!((DynamicProperty) p).isCollection()) {
                names.add(p.getName());
            }
        }
        return String.join(",", names);
    }

    /** Calls every plug-in, including plug-ins added while the event runs. */
    void fire(Consumer<IFormPlugin> event) {
        for (int i = 0; i < plugins.size(); i++) {
            event.accept(plugins.get(i));
        }
    }

    private void createPlugins() {
        List<String> classes = new ArrayList<>();
        Meta.FormMeta template = meta.template == null ? null : Meta.form(meta.template);
        if (template != null) {
            classes.addAll(template.plugins);
            classes.addAll(Plugins.boundTo(meta.template));
        }
        classes.addAll(meta.plugins);
        classes.addAll(param.getCustomPlugins());
        for (String className : classes) {
            IFormPlugin plugin = Operations.newInstance(className);
            plugin.setView(this);
            plugin.setPluginName(className);
            plugins.add(plugin);
        }
    }

    /**
     * A new request of the client: as the platform does for each request, the form's plug-ins are
     * made anew and register their listeners again; the controls keep what they show.
     */
    private void renew() {
        controls.values().forEach(Control::clearListeners);
        plugins.clear();
        createPlugins();
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
    }

    /** Begins a console request on every open form. */
    public static void beginRequest() {
        for (View view : openViews()) {
            view.renew();
        }
        deferring = true;
    }

    /** Ends a console request: lists refreshed in it load their rows, each in a request of its own. */
    public static void endRequest() {
        deferring = false;
        while (!DEFERRED.isEmpty()) {
            BillList billList = DEFERRED.iterator().next();
            DEFERRED.remove(billList);
            View view = (View) billList.getView();
            if (!view.closed) {
                view.renew();
                billList.load();
            }
        }
    }

    /** Defers the loading of a list to its own request, while a console request runs. */
    public static boolean deferLoad(BillList billList) {
        if (deferring) {
            DEFERRED.add(billList);
        }
        return deferring;
    }

    /** The plug-in of this request that stands for one made in an earlier request. */
    public static IFormPlugin current(IFormPlugin plugin) {
        if (plugin.getView() instanceof View) {
            for (IFormPlugin now : ((View) plugin.getView()).plugins) {
                if (now.getClass() == plugin.getClass()) {
                    return now;
                }
            }
        }
        return plugin;
    }

    public static View page(String pageId) {
        return PAGES.get(pageId);
    }

    public static void log(IFormView view, String line) {
        String page = view == null ? "" : view.getPageId() + " ";
        synchronized (OUT) {
            OUT.add(page + line);
        }
    }

    /** The lines written since the last call. */
    public static List<String> drain() {
        synchronized (OUT) {
            List<String> lines = new ArrayList<>(OUT);
            OUT.clear();
            return lines;
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public View getParent() {
        return parent;
    }

    public List<View> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getEntity() {
        return entity;
    }

    public OperationResult getLastResult() {
        return lastResult;
    }

    public Object getReturnData() {
        return returnData;
    }

    public ConfirmCallBackListener getPendingConfirm() {
        return pendingConfirm;
    }

    public void clearPendingConfirm() {
        pendingConfirm = null;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String spec = meta.controls.get(key);
        String[] tokens = spec == null ? new String[0] : spec.trim().split("\\s+");
        Control control = tokens.length > 0 ? byType(tokens) : byField(key);
        control.setKey(key);
        control.setView(this);
        if (control instanceof Tab) {
            for (int i = 1; i < tokens.length; i++) {
                ((Tab) control).addPage(tokens[i]);
            }
        }
        return control;
    }

    private Control byType(String[] tokens) {
        switch (tokens[0]) {
            case "Button":
                return new Button();
            case "Vector":
                return new Vector();
            case "Label":
                return new Label();
            case "TreeView":
                return new TreeView();
            case "Tab":
                return new Tab();
            case "CodeEdit":
                return new CodeEdit();
            case "PieChart":
                return new PieChart();
            case "CardEntry":
                return new CardEntry();
            case "EntryGrid":
                return new EntryGrid();
            case "TextEdit":
                return new TextEdit();
            case "ComboEdit":
                return new ComboEdit();
            case "BasedataEdit":
                return new BasedataEdit();
            case "MulBasedataEdit":
                return new MulBasedataEdit();
            case "DateRangeEdit":
                DateRangeEdit range = new DateRangeEdit();
                range.setFieldKeys(tokens[1], tokens[2]);
                return range;
            case "BillList":
                BillList billList = new BillList();
                if (tokens.length > 1) {
                    Meta.FormMeta form = Meta.form(tokens[1]);
                    String listEntity = form != null && form.entity != null ? form.entity : tokens[1];
                    String listColumns = form != null && form.list != null ? form.list.columns : null;
                    billList.setup(listEntity, listColumns != null ? listColumns : "id", null, new ArrayList<>(), new ArrayList<>());
                }
                return billList;
            default:
                return new Control();
        }
    }

    private Control byField(String key) {
        if ("billlistap".equals(key) && list) {
            return new BillList();
        }
        if ("btnok".equals(key) && list) {
            return new Button();
        }
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        if (p == null) {
            for (IDataEntityProperty ep : model.getDataEntityType().getProperties()) {
                if (ep instanceof EntryProp && ((EntryProp) ep).getItemType().findProperty(key) != null) {
                    p = ((EntryProp) ep).getItemType().findProperty(key);
                }
            }
        }
        if (!(p instanceof DynamicProperty)) {
            return new Control();
        }
        switch (((DynamicProperty) p).getKind()) {
            case "entry":
                return new EntryGrid();
            case "mulref":
                return new MulBasedataEdit();
            case "ref":
                return new BasedataEdit();
            default:
                return meta.controls.containsKey(key) ? new Control() : new TextEdit();
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public String getBigObject(String key) {
                return bigCache.get(key);
            }

            @Override
            public void putBigObject(String key, String value) {
                bigCache.put(key, value);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        View main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return page(pageId);
    }

    /**
     * Only these two service classes are offered in this stub, and any other throws
     * UnsupportedOperationException, while the platform's view offers more services.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String actionName, Object value) {
                    actions.add(new Object[]{actionName, value});
                    log(View.this, "[action] " + actionName + " " + JSON.toJSONString(value));
                }

                @Override
                public void invokeControlMethod(String key, String methodName, Object... args) {
                    actions.add(new Object[]{key + "." + methodName, args});
                    log(View.this, "[action] " + key + "." + methodName + " " + JSON.toJSONString(args));
                }

                @Override
                public void setEntryProperty(String key, String propName, Object value) {
                    actions.add(new Object[]{key + "." + propName, value});
                    log(View.this, "[action] " + key + "." + propName + " " + JSON.toJSONString(value));
                }
            };
        }
        throw new UnsupportedOperationException("getService " + serviceClass.getName());
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
        log(this, "[tip] " + message);
    }

    /**
     * This stub ignores the delay and only records and logs the tip, while the platform keeps the
     * tip on screen for that time.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
        log(this, "[success] " + message);
    }

    /**
     * This stub ignores the delay here as well, while the platform shows the notice for that time.
     */
    @Override
    public void showSuccessNotification(String message, int delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
        log(this, "[error] " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
        log(this, "[message] " + message);
    }

    /**
     * This stub ignores the message type and keeps message and detail as one entry, while the
     * platform styles the box by its type.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(message + "\n" + detail);
        log(this, "[message] " + message + "\n" + detail);
    }

    /**
     * No dialog is shown here and the options only go to the log. The listener waits in
     * pendingConfirm until the console takes it through getPendingConfirm, and a second confirm
     * replaces a first one that was not answered.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        messages.add(message);
        log(this, "[confirm] " + message + " (" + options + ")");
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, "");
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        lastResult = result;
        messages.add(title + " " + result);
        log(this, "[result] " + title + " " + result);
    }

    /**
     * The platform opens the new form on the client after the response. This stub opens it at once
     * as a child of this view, so its plug-ins' load and bind events run before showForm returns.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        String target = parameter.getOpenStyle().getTargetKey();
        View app = page(param.getAppId() + getMainView().getPageId());
        if (target != null && controls.get(target) instanceof Tab) {
            ((Tab) controls.get(target)).addPage(parameter.getPageId());
        } else if (parameter.getOpenStyle().getShowType() == ShowType.MainNewTabPage && app != null
                && app.getControl(MAIN_TABS) instanceof Tab) {
            ((Tab) app.getControl(MAIN_TABS)).addPage(parameter.getPageId());
        }
        open(parameter, this);
    }

    /**
     * Opens the host's main page and in it the page of an app (page id: app id + main page id),
     * whose tab "_submaintab_" holds the pages opened as main tabs under that main page.
     */
    public static View home(String appId) {
        FormShowParameter main = new FormShowParameter();
        main.setFormId("bos_mainpage");
        View mainView = open(main, null);
        FormShowParameter app = new FormShowParameter();
        app.setFormId("bos_apphome");
        app.setAppId(appId);
        app.setPageId(appId + main.getPageId());
        return open(app, mainView);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
        log(this, "[visible=" + value + "] " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
        log(this, "[enable=" + value + "] " + String.join(",", keys));
    }

    /**
     * The name is only recorded and logged. No plug-in's clientCallBack is fired in this stub,
     * while the platform fires it once the client calls back.
     */
    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
        log(this, "[client callback] " + name);
    }

    /**
     * This stub ignores the delay, while the platform calls back after that many milliseconds.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        addClientCallBack(name);
    }

    /**
     * Empty in this stub, since no client is sent anything, while the platform pushes the model's
     * values to the client's controls.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty in this stub for a single control as well, so nothing reaches a client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
        log(this, "[" + key + "] metadata " + JSON.toJSONString(metadata));
    }

    /**
     * Empty in this stub, while the platform sends the given view's pending client actions with
     * this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void refresh() {
        if (list) {
            ((BillList) getControl("billlistap")).refresh();
        }
    }

    @Override
    public String getBillFormId() {
        return list ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        PAGES.remove(getPageId());
        log(this, "[closed] " + (list ? "list " + entity : param.getFormId()));
        CloseCallBack callBack = param.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        if (callBack.getPlugin() instanceof IFormPlugin) {
            current((IFormPlugin) callBack.getPlugin()).closedCallBack(event);
        } else if (callBack.getPlugin() instanceof View) {
            ((View) callBack.getPlugin()).pickerClosed(callBack.getActionId(), returnData);
        }
    }

    void propertyChanged(IDataEntityProperty property, ChangeData change) {
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{change});
        fire(p -> p.propertyChanged(args));
    }

    // ---- what the user does (the console's commands) ----

    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            log(this, "[cancelled] click " + key);
            return;
        }
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
        if (list && "btnok".equals(key)) {
            confirmSelection();
        } else if (meta.operations.containsKey(key)) {
            invokeOperation(key);
        }
    }

    public void itemClick(String itemKey) {
        String opKey = meta.items.getOrDefault(itemKey, itemKey);
        List<ItemClickListener> listeners = new ArrayList<>();
        for (Control control : new ArrayList<>(controls.values())) {
            for (ItemClickListener l : control.getItemClickListeners()) {
                if (!listeners.contains(l)) {
                    listeners.add(l);
                }
            }
        }
        if (list) {
            for (IFormPlugin plugin : plugins) {
                if (plugin instanceof ItemClickListener && !listeners.contains(plugin)) {
                    listeners.add((ItemClickListener) plugin);
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, opKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            log(this, "[cancelled] item " + itemKey);
            return;
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey, opKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(event);
        }
        if (meta.operations.containsKey(opKey) || (entity != null && Meta.entity(entity) != null
                && Meta.entity(entity).operations.containsKey(opKey))) {
            invokeOperation(opKey);
        }
    }

    @Override
    public void invokeOperation(String opKey) {
        String type = meta.operations.get(opKey);
        if (type == null) {
            type = entity != null && Meta.entity(entity) != null && Meta.entity(entity).operations.containsKey(opKey)
                    ? Meta.operation(entity, opKey).type : "donothing";
        }
        FormOperate operate = new FormOperate(opKey, type);
        ListSelectedRowCollection selected = list ? ((BillList) getControl("billlistap")).getSelectedRows()
                : new ListSelectedRowCollection();
        operate.setListSelectedData(selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            log(this, "[cancelled] " + opKey + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return;
        }
        OperationResult result;
        if (ENTITY_OPS.contains(type) && entity != null) {
            DynamicObject[] data = list ? Orm.load(entity, selected.getPrimaryKeyValues())
                    : new DynamicObject[]{model.getDataEntity()};
            result = Operations.execute(opKey, entity, data, operate.getOption());
            if (!list && result.isSuccess() && "save".equals(type)) {
                model.setDataChanged(false);
            }
        } else {
            result = new OperationResult();
            if (list) {
                result.setSuccessPkIds(Arrays.asList(selected.getPrimaryKeyValues()));
            } else if (model.getDataEntity().getPkValue() != null) {
                result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
            }
            formWork(type, selected);
        }
        lastResult = result;
        log(this, "[operation] " + opKey + " " + result);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, opKey, result)));
        if ("close".equals(type)) {
            close();
        }
        if (list && ENTITY_OPS.contains(type) && !closed) {
            refresh();
        }
    }

    /**
     * Besides close, which invokeOperation handles, only refresh, copy, new and modify do work
     * here. Any other operation type that is not an entity operation fires its events and reports
     * success without doing work of its own, while the platform carries it out.
     */
    private void formWork(String type, ListSelectedRowCollection selected) {
        switch (type) {
            case "refresh":
                refresh();
                break;
            case "copy":
                Object source = list ? (selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue())
                        : model.getDataEntity().getPkValue();
                FormShowParameter copy = new FormShowParameter();
                copy.setFormId(getBillFormId());
                shownForms.add(copy);
                open(copy, this, source);
                break;
            case "new":
            case "modify":
                FormShowParameter bill = new FormShowParameter();
                bill.setFormId(getBillFormId());
                if ("modify".equals(type) && !selected.isEmpty()) {
                    bill.setPkId(selected.get(0).getPrimaryKeyValue());
                }
                showForm(bill);
                break;
            default:
                break;
        }
    }

    /** Opens the picker of a reference field, as a click on its button does. */
    public void pick(String field, int row) {
        DynamicProperty p = (DynamicProperty) model.property(field);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(p.getRefEntity(), "mulref".equals(p.getKind()));
        lsp.setCloseCallBack(new CloseCallBack(this, field + ":" + row));
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, p, row, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            log(this, "[cancelled] picker " + field);
            return;
        }
        List<QFilter> filters = lsp.getListFilterParameter().getQFilters();
        filters.addAll(event.getCustomQFilters());
        log(this, "[picker] " + field + " filter=" + lsp.getListFilterParameter().all());
        showForm(lsp);
    }

    private void pickerClosed(String actionId, Object data) {
        if (!(data instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) data).isEmpty()) {
            return;
        }
        String[] parts = actionId.split(":");
        Object[] pks = ((ListSelectedRowCollection) data).getPrimaryKeyValues();
        boolean many = "mulref".equals(((DynamicProperty) model.property(parts[0])).getKind());
        model.setValue(parts[0], many ? pks : pks[0], Integer.parseInt(parts[1]));
    }

    /** Returns the selected rows of a lookup list to its opener and closes it. */
    public void confirmSelection() {
        returnDataToParent(((BillList) getControl("billlistap")).getSelectedRows());
        close();
    }

    /** Returns data to the opener and closes. */
    public void returnAndClose(Object data) {
        returnDataToParent(data);
        close();
    }

    /** A snapshot of the model's values, for printing what changed. */
    public Map<String, String> snapshot() {
        Map<String, String> values = new LinkedHashMap<>();
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && "entry".equals(((EntryProp) p).getKind())) {
                int i = 0;
                for (DynamicObject row : data.getDynamicObjectCollection(p.getName())) {
                    List<String> cells = new ArrayList<>();
                    for (IDataEntityProperty ep : row.getDataEntityType().getProperties()) {
                        String cell = show(row.get(ep.getName()));
                        if (!"seq".equals(ep.getName()) && !cell.isEmpty() && !("id".equals(ep.getName()) && "0".equals(cell))) {
                            cells.add(ep.getName() + "=" + cell);
                        }
                    }
                    values.put(p.getName() + "[" + i++ + "]", String.join(", ", cells));
                }
            } else {
                values.put(p.getName(), show(data.get(p.getName())));
            }
        }
        return values;
    }

    private static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getPkValue() + (obj.containsProperty("number") ? " " + obj.getString("number") : "")
                    + (obj.containsProperty("name") ? " " + obj.getString("name") : "");
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                items.add(row.containsProperty("fbasedataid") ? show(row.get("fbasedataid")) : String.valueOf(row.getPkValue()));
            }
            return items.toString();
        }
        return value == null ? "" : value.toString();
    }

    @Override
    public String toString() {
        return getPageId() + " " + (list ? "list " + entity : param.getFormId());
    }

    /** The views still open, oldest first. */
    public static List<View> openViews() {
        return new ArrayList<>(PAGES.values());
    }
}
