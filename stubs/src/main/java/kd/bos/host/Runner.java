/*
 * Stand-in for the platform: the host's part of starting the project's plug-ins.
 *   report <list-plugin class> <data.json> <filter.json>
 *   form <form-plugin class> <form id> <data.json> <script>
 */
package kd.bos.host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Throwable {
        if (args.length == 4 && "report".equals(args[0])) {
            report(args[1], new File(args[2]), new File(args[3]));
        } else if (args.length == 5 && "form".equals(args[0])) {
            form(args[1], args[2], new File(args[3]), new File(args[4]));
        } else {
            System.err.println("usage: report <list-plugin class> <data.json> <filter.json>\n"
                + "       form <form-plugin class> <form id> <data.json> <script>");
            System.exit(2);
        }
    }

    /** Loads the store, builds the query parameters from the filter file, queries and prints the rows. */
    static void report(String pluginClass, File data, File filterFile) throws Throwable {
        Store.load(data);
        JsonNode root = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).readTree(filterFile);
        FilterInfo filter = new FilterInfo();
        Iterator<Map.Entry<String, JsonNode>> it = root.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            filter.addFilterItem(e.getKey(), filterValue(e.getKey(), e.getValue()));
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        AbstractReportListDataPlugin plugin =
            (AbstractReportListDataPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        plugin.setQueryParam(param);
        DataSet ds = plugin.query(param, null);
        System.out.println(String.join("\t", ds.getRowMeta().getFieldNames()));
        int n = ds.getRowMeta().getFields().length;
        for (Row row : ds) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                sb.append(i == 0 ? "" : "\t").append(format(row.get(i)));
            }
            System.out.println(sb);
        }
        printLogs(0);
    }

    /** A filter value: a reference becomes its object, an array of references a collection of them. */
    private static Object filterValue(String key, JsonNode v) {
        if (v.isObject() && v.has("ref")) {
            return Store.current().find(v.get("ref").asText(), v.get("id").asLong());
        }
        if (v.isArray() && v.size() > 0 && v.get(0).has("ref")) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            for (JsonNode x : v) {
                c.add((DynamicObject) filterValue(key, x));
            }
            return c;
        }
        return Store.toValue(key, v);
    }

    /** Opens the form as the platform does, then plays the script line by line. */
    static void form(String pluginClass, String formId, File data, File script) throws Throwable {
        Store.load(data);
        FormView view = new FormView(formId);
        AbstractReportFormPlugin plugin =
            (AbstractReportFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        plugin.setView(view);
        view.setPlugin(plugin);
        // Only initialize, registerListener and afterBindData are fired, in that order. When the
        // platform opens a form it also fires other events, such as beforeBindData, which plug-ins
        // run here never receive.
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        int tips = printTips(view, 0);
        int logs = 0;
        for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] p = line.split("\\s+", 3);
            try {
                play(view, plugin, p, line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim());
            } catch (KDBizException e) {
                System.out.println("error: " + e.getMessage());
            }
            tips = printTips(view, tips);
            logs = printLogs(logs);
        }
    }

    private static void play(FormView view, AbstractReportFormPlugin plugin, String[] p, String rest) {
        switch (p[0]) {
            case "set":
                String value = p.length > 2 ? p[2] : null;
                view.setValue(p[1], value);
                System.out.println(p[1] + " = " + format(FormView.shownValue(view.getValue(p[1]))));
                break;
            case "f7":
                f7(view, p[1]);
                break;
            case "click":
                Control control = view.getControl(p[1]);
                FormShowParameter before = view.shown;
                for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                    l.click(new EventObject(control));
                }
                if (view.shown != before) {
                    FormShowParameter s = view.shown;
                    System.out.println("shown " + s.getFormId() + " caption=" + s.getCaption() + " status="
                        + s.getStatus() + " style=" + s.getOpenStyle().getShowType() + " target="
                        + s.getOpenStyle().getTargetKey() + " params=" + s.getCustomParams());
                }
                break;
            case "close":
                FormShowParameter s = view.shown;
                if (s == null || s.getCloseCallBack() == null) {
                    System.out.println("no form shown");
                    break;
                }
                view.shown = null;
                Object returned = rest.replace("\\n", "\n");
                if (rest.startsWith("{")) {
                    returned = fromJson(rest);
                }
                ((AbstractReportFormPlugin) s.getCloseCallBack().getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(view, s.getCloseCallBack().getActionId(), returned));
                break;
            case "query":
                ReportQueryParam param = new ReportQueryParam();
                for (String key : view.fields.keySet()) {
                    param.getFilter().addFilterItem(key, view.getValue(key));
                }
                if (!plugin.verifyQuery(param)) {
                    System.out.println("query refused");
                    break;
                }
                // The platform runs the report query between beforeQuery and afterQuery. Here
                // nothing is queried between the two hooks, so the plug-in gets no result rows.
                plugin.beforeQuery(param);
                plugin.afterQuery(param);
                System.out.println("query done");
                break;
            case "show":
                for (String key : view.fields.keySet()) {
                    System.out.println(key + " = " + format(FormView.shownValue(view.getValue(key))));
                }
                System.out.println("visible " + view.visible);
                System.out.println("enabled " + view.enabled);
                System.out.println("updated " + view.updated);
                System.out.println("tips " + view.notifications);
                break;
            default:
                throw new IllegalArgumentException("unknown script command " + p[0]);
        }
    }

    /** Opens a field's pick list: the listeners shape its filters; prints them and the rows that pass. */
    private static void f7(FormView view, String key) {
        BasedataEdit edit = view.getControl(key);
        String entity = view.fields.get(key)[1];
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, list);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            System.out.println("pick list of " + key + " cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        System.out.println("pick list " + list.getFormId() + " of " + entity + " filters " + filters);
        // The platform opens the pick list for the user to choose from. This stub only prints the
        // filters and the ids that pass them; a later set line in the script does the choosing.
        System.out.println("rows " + Orm.primaryKeys(entity, filters.toArray(new QFilter[0]), null, -1));
    }

    private static Object fromJson(String json) {
        try {
            return new ObjectMapper().readValue(json, HashMap.class);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int printTips(FormView view, int from) {
        for (int i = from; i < view.notifications.size(); i++) {
            System.out.println("tip: " + view.notifications.get(i));
        }
        return view.notifications.size();
    }

    private static int printLogs(int from) {
        List<AppLogInfo> logs = ServiceFactory.LOGS;
        for (int i = from; i < logs.size(); i++) {
            System.out.println(logs.get(i));
        }
        return logs.size();
    }

    /** A value as printed: dates as yyyy-MM-dd HH:mm:ss, null as null. */
    public static String format(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).toPlainString();
        }
        return v.toString();
    }
}
