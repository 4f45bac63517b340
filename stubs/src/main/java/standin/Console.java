/*
 * Host stand-in: the typed-command console that takes the web client's place and is the program's
 * start. It reads one command a line from standard input, works on the form last opened (or the one
 * chosen with "use"), and after each command prints what the forms show and the values that
 * changed. "help" lists the commands.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.CodeEditListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Each input line goes through run, which snapshots the current view on first sight, replaces
 * ${entity:number} placeholders with the first matching id (or 0 when none matches), and
 * dispatches through execute. Commands that need no form are handled there; the rest go to onView
 * for the current view. Then View.endRequest runs, follow moves to a newly opened child form or
 * climbs past closed ones, drained log lines print, and the fresh snapshot is diffed against the
 * stored one. Exceptions from a command or from endRequest are recorded on the current view and
 * logged, so the read loop keeps going. Control events are raised by calling each listener on a
 * copy of its list.
 */
public class Console {
    private static final String USAGE = String.join("\n",
            "(${entity:number} stands for the id of that record)",
            "home [app] (lists open as its tabs) | open <form> [pk] | list <entity> | show | views | use <n> | close | return <json>",
            "set <field> <value> [row] | f7 <field> [row] | addrow <entry> | rows <entry> <i,j> | cell <entry> <field> <row>",
            "click <key> | item <key> | op <key> | confirm yes|no | callback <name>",
            "select <pk,..> [list] | ok | rowclick <pk> [list] | link <field> <pk> [list] | sort <order> [in <list>] | export",
            "filter [<field> <compare> <value>] [list] (without a field: clears the user's filters)",
            "node <id> [tree] | tab <tab> <page> | card <entry> <row> | closetab <tab> <page,..>",
            "code <key> <text> | codesel <key> <text> | hints <key> <json> | customhints <key> <json>",
            "task <class> [json] | schedule <schedule number> | call [app/]<service> <method> [json args] | quit");

    private View current;
    private View home;
    private final Map<View, Map<String, String>> shown = new java.util.WeakHashMap<>();
    private final PrintStream out;

    public Console(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(System.out, true, "UTF-8"));
        if (System.getProperty("mc.server.url") == null) {
            System.setProperty("mc.server.url", "http://localhost:" + Settings.get("http.port"));
        }
        Console console = new Console(System.out);
        try {
            HostServer.start();
        } catch (java.io.IOException e) {
            System.err.println("the tenant host server did not start: " + e);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        try {
            while ((line = in.readLine()) != null) {
                if ("quit".equals(line.trim())) {
                    break;
                }
                console.run(line);
            }
        } finally {
            HostServer.stop();
        }
    }

    public View current() {
        return current;
    }

    /** Runs one command and prints what it changed. */
    public void run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        out.println("> " + text);
        if (current != null && !shown.containsKey(current)) {
            shown.put(current, current.snapshot());
        }
        int opened = View.openViews().size();
        View before = current;
        try {
            View.beginRequest();
            execute(ids(text));
        } catch (RuntimeException e) {
            failed(e);
        }
        try {
            View.endRequest();
        } catch (RuntimeException e) {
            failed(e);
        } finally {
            follow(before, opened);
        }
        for (String printed : View.drain()) {
            out.println(printed);
        }
        if (current != null && shown.containsKey(current)) {
            Map<String, String> last = shown.get(current);
            Map<String, String> now = current.snapshot();
            now.forEach((k, v) -> {
                if (!v.equals(last.get(k))) {
                    out.println("  " + k + " = " + v);
                }
            });
            last.keySet().stream().filter(k -> !now.containsKey(k)).forEach(k -> out.println("  " + k + " removed"));
            shown.put(current, now);
        }
    }

    /** Replaces each ${entity:number} by the id of the record with that number. */
    private static String ids(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([a-z_0-9]+):([^}]+)}").matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            List<Object> found = Orm.ids(m.group(1), new QFilter[]{new QFilter("number", "=", m.group(2))}, null, 1);
            m.appendReplacement(result, found.isEmpty() ? "0" : String.valueOf(found.get(0)));
        }
        m.appendTail(result);
        return result.toString();
    }

    /** Moves to a form the command opened (unless shown inside a control of its opener), or back to the parent of one it closed. */
    private void follow(View before, int opened) {
        List<View> views = View.openViews();
        if (before != null && current == before && views.size() > opened && views.get(views.size() - 1).getParent() != null
                && views.get(views.size() - 1).getFormShowParameter().getOpenStyle().getTargetKey() == null) {
            current = views.get(views.size() - 1);
            printAll(current);
            shown.put(current, current.snapshot());
        }
        while (current != null && current.isClosed()) {
            current = current.getParent();
        }
    }

    private void failed(RuntimeException e) {
        if (current != null) {
            current.errors.add(message(e));
        }
        View.log(current, "[error] " + message(e));
    }

    private static String message(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getMessage() == null) {
            root = root.getCause();
        }
        return root.getMessage() != null ? root.getMessage() : root.toString();
    }

    private void execute(String text) {
        String[] w = text.split("\\s+", 2);
        String cmd = w[0];
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (cmd) {
            case "open":
                FormShowParameter form = new FormShowParameter();
                form.setFormId(a[0]);
                if (a.length > 1) {
                    form.setPkId(a[1]);
                }
                current = View.open(form, null);
                printAll(current);
                shown.put(current, current.snapshot());
                return;
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setBillFormId(a[0]);
                if (home != null && !home.isClosed()) {
                    list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    home.showForm(list);
                    current = View.page(list.getPageId());
                } else {
                    current = View.open(list, null);
                }
                return;
            case "home":
                home = View.home(a.length > 0 ? a[0] : "ctsy");
                current = home;
                return;
            case "help":
                out.println(USAGE);
                return;
            case "task":
                runTask(a[0], rest.contains(" ") ? rest.substring(rest.indexOf(' ') + 1) : "{}", null);
                return;
            case "schedule":
                runSchedule(a[0]);
                return;
            case "call":
                call(rest);
                return;
            case "views":
                List<View> views = View.openViews();
                for (int i = 0; i < views.size(); i++) {
                    out.println(i + " " + views.get(i) + (views.get(i) == current ? " *" : ""));
                }
                return;
            case "use":
                current = View.openViews().get(Integer.parseInt(a[0]));
                return;
            default:
                break;
        }
        if (current == null) {
            throw new IllegalStateException("no form is open: open <form> or list <entity> first");
        }
        onView(current, cmd, rest, a);
    }

    private void onView(View view, String cmd, String rest, String[] a) {
        switch (cmd) {
            case "show":
                printAll(view);
                return;
            case "set":
                String[] parts = rest.split("\\s+", 2);
                String value = parts.length > 1 ? parts[1] : null;
                int row = -1;
                if (value != null && value.matches(".*\\s\\d+$") && isEntryField(view, parts[0])) {
                    row = Integer.parseInt(value.substring(value.lastIndexOf(' ') + 1));
                    value = value.substring(0, value.lastIndexOf(' '));
                }
                view.getModel().setValue(parts[0], parse(view, parts[0], value), row);
                return;
            case "f7":
                view.pick(a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1);
                return;
            case "addrow":
                view.getModel().createNewEntryRow(a[0]);
                return;
            case "rows":
                ((EntryGrid) view.getControl(a[0])).selectRows(a.length > 1
                        ? Arrays.stream(a[1].split(",")).mapToInt(Integer::parseInt).toArray() : new int[0]);
                return;
            case "cell":
                EntryGrid grid = view.getControl(a[0]);
                CellClickEvent cell = new CellClickEvent(grid, a[1], Integer.parseInt(a[2]));
                for (CellClickListener l : new ArrayList<>(grid.getCellClickListeners())) {
                    l.cellDoubleClick(cell);
                }
                return;
            case "card":
                CardEntry card = view.getControl(a[0]);
                for (RowClickEventListener l : new ArrayList<>(card.getRowClickListeners())) {
                    l.entryRowClick(new RowClickEvent(card, Integer.parseInt(a[1])));
                }
                return;
            case "click":
                view.click(a[0]);
                return;
            case "item":
                view.itemClick(a[0]);
                return;
            case "op":
                view.invokeOperation(a[0]);
                return;
            case "confirm":
                if (view.getPendingConfirm() == null) {
                    throw new IllegalStateException("no confirm box is open");
                }
                MessageBoxResult answer = "yes".equalsIgnoreCase(a[0]) ? MessageBoxResult.Yes : MessageBoxResult.No;
                String id = view.getPendingConfirm().getCallBackId();
                kd.bos.form.plugin.IFormPlugin target = View.current(view.getPendingConfirm().getPlugin());
                view.clearPendingConfirm();
                target.confirmCallBack(new MessageBoxClosedEvent(view, id, answer));
                return;
            case "callback":
                ClientCallBackEvent callBack = new ClientCallBackEvent(view, a[0]);
                view.fire(p -> p.clientCallBack(callBack));
                return;
            case "select":
                billList(view, a.length > 1 ? a[1] : null).selectRows(a.length == 0 ? new Object[0] : a[0].split(","));
                return;
            case "ok":
                view.confirmSelection();
                return;
            case "rowclick":
                rowClick(view, billList(view, a.length > 1 ? a[1] : null), a[0]);
                return;
            case "link":
                BillList links = billList(view, a.length > 2 ? a[2] : null);
                rowClick(view, links, a[1]);
                int index = rowIndex(links, a[1]);
                for (HyperLinkClickListener l : new ArrayList<>(links.getHyperLinkListeners())) {
                    l.hyperLinkClick(new HyperLinkClickEvent(links, a[0], index));
                }
                return;
            case "sort":
                String[] order = rest.split("\\s+in\\s+");
                BillList sorted = billList(view, order.length > 1 ? order[1] : null);
                sorted.setOrderBy(order[0]);
                sorted.refresh();
                return;
            case "filter":
                BillList filtered = billList(view, a.length == 1 || a.length > 3 ? a[a.length - 1] : null);
                if (a.length < 3) {
                    filtered.getUserFilters().clear();
                } else {
                    filtered.getUserFilters().add(new QFilter(a[0], a[1], a[2].matches("-?\\d+") ? (Object) Long.valueOf(a[2]) : a[2]));
                }
                filtered.refresh();
                return;
            case "export":
                export(view);
                return;
            case "node":
                TreeView tree = a.length > 1 ? view.getControl(a[1]) : findTree(view);
                TreeNode node = tree.findNode(a[0]);
                tree.focusNode(node != null ? node : new TreeNode(null, a[0], a[0]));
                for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
                    l.treeNodeClick(new TreeNodeEvent(tree, a[0]));
                }
                return;
            case "tab":
                Tab tab = view.getControl(a[0]);
                tab.activeTab(a[1]);
                for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
                    l.tabSelected(new TabSelectEvent(tab, a[1]));
                }
                return;
            case "closetab":
                Tab closing = view.getControl(a[0]);
                List<String> pages = Arrays.asList(a[1].split(","));
                for (TabCloseListener l : new ArrayList<>(closing.getTabCloseListeners())) {
                    l.tabClose(new TabCloseEvent(closing, pages));
                }
                pages.forEach(closing::removePage);
                return;
            case "code":
                ((CodeEdit) view.getControl(a[0])).setText(unescape(rest.substring(a[0].length()).trim()));
                return;
            case "codesel":
                ((CodeEdit) view.getControl(a[0])).setSelectionText(unescape(rest.substring(a[0].length()).trim()));
                return;
            case "hints":
            case "customhints":
                CodeEdit code = view.getControl(a[0]);
                Map<String, Object> word = JSON.parseObject(rest.substring(a[0].length()).trim());
                for (CodeEditListener l : new ArrayList<>("hints".equals(cmd) ? code.getHintsListeners() : code.getCustomHintsListeners())) {
                    if ("hints".equals(cmd)) {
                        l.getHints(word);
                    } else {
                        l.customHints(word);
                    }
                }
                return;
            case "return":
                view.returnAndClose(rest.isEmpty() ? null : JSON.parse(rest));
                return;
            case "close":
                view.close();
                return;
            default:
                out.println("unknown command: " + cmd + "\n" + USAGE);
        }
    }

    private static boolean isEntryField(View view, String field) {
        return ((Model) view.getModel()).entryOf(field) != null;
    }

    private static Object parse(View view, String field, String value) {
        if (value == null || "null".equals(value)) {
            return null;
        }
        Object property = ((Model) view.getModel()).property(field);
        if (property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                && "mulref".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property).getKind())) {
            return value.isEmpty() ? new Object[0] : value.split(",");
        }
        return unescape(value);
    }

    private static String unescape(String text) {
        return text.replace("\\n", "\n");
    }

    private static BillList billList(View view, String key) {
        return view.getControl(key != null ? key : "billlistap");
    }

    private static TreeView findTree(View view) {
        for (String key : new String[]{"treeview", "tenant_tree"}) {
            Control control = view.getControl(key);
            if (control instanceof TreeView) {
                return (TreeView) control;
            }
        }
        throw new IllegalStateException("no tree: node <id> <tree>");
    }

    private static int rowIndex(BillList list, String pk) {
        for (int i = 0; i < list.getData().size(); i++) {
            if (pk.equals(String.valueOf(list.getData().get(i).get("id")))) {
                return i;
            }
        }
        return -1;
    }

    private static void rowClick(View view, BillList list, String pk) {
        int index = rowIndex(list, pk);
        Object key = index >= 0 ? list.getData().get(index).get("id") : pk;
        ListRowClickEvent event = new ListRowClickEvent(list, new ListSelectedRow(key));
        for (ListRowClickListener l : new ArrayList<>(list.getListRowClickListeners())) {
            l.listRowClick(event);
        }
    }

    private void export(View view) {
        BillList list = billList(view, null);
        Object[] pks = list.getData().stream().map(r -> r.get("id")).toArray();
        AfterQueryOfExportEvent event = new AfterQueryOfExportEvent(view, Orm.load(list.getEntityId(), pks));
        view.fire(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).afterQueryOfExport(event);
            }
        });
        for (DynamicObject obj : event.getQueryValues()) {
            out.println("  export " + obj);
        }
    }

    private void printAll(View view) {
        view.snapshot().forEach((k, v) -> {
            if (!v.isEmpty() && !"0".equals(v) && !"false".equals(v)) {
                out.println("  " + k + " = " + v);
            }
        });
    }

    private void runTask(String className, String params, String taskId) {
        AbstractTask task = Operations.newInstance(className);
        task.setTaskId(taskId);
        task.execute(RequestContext.get(), JSON.parseObject(params));
        View.log(null, "[task] " + className + " done");
    }

    /** Runs the job of a schedule as the scheduler does: a sch_task record, then its task class. */
    private void runSchedule(String number) {
        DynamicObject schedule = Orm.load("sch_schedule", new QFilter[]{new QFilter("number", "=", number)}, null)[0];
        DynamicObject job = schedule.getDynamicObject("job");
        DynamicObject task = new DynamicObject(Meta.requireType("sch_task"));
        task.set("schedule", schedule);
        task.set("job", job);
        task.set("starttime", new java.util.Date());
        task.set("status", "RUNNING");
        Orm.save(new DynamicObject[]{task});
        runTask(job.getString("taskclassname"), "{}", String.valueOf(task.getPkValue()));
    }

    private void call(String rest) {
        String[] parts = rest.split("\\s+", 3);
        String app = parts[0].contains("/") ? parts[0].substring(0, parts[0].indexOf('/')) : "ctsy";
        String serviceName = parts[0].substring(parts[0].indexOf('/') + 1);
        JSONArray args = parts.length > 2 ? JSON.parseArray(parts[2]) : new JSONArray();
        Object service = Services.find(app, serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (!method.getName().equals(parts[1]) || method.getParameterCount() != args.size()) {
                continue;
            }
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = JSON.parseObject(JSON.toJSONString(args.get(i)), types[i]);
                }
            } catch (RuntimeException e) {
                continue;
            }
            try {
                Object result = method.invoke(service, values);
                View.log(null, "[result] " + JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        throw new IllegalArgumentException("no method " + parts[1] + " taking " + args);
    }
}
