/*
 * Test support: opens a filter form on the stand-in's FormView the way the runner does (plug-in
 * created, initialize, registerListener, afterBindData on the example data) and acts as the user.
 */
package kd.bos.host;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormDriver {
    public final FormView view;
    public final AbstractReportFormPlugin plugin;
    public ReportQueryParam lastQuery;

    public FormDriver(AbstractReportFormPlugin plugin, String formId) throws Exception {
        Store.load(new File("stubs/example/form-data.json"));
        ServiceFactory.LOGS.clear();
        this.plugin = plugin;
        view = new FormView(formId);
        view.setPlugin(plugin);
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
    }

    public FormDriver set(String key, Object value) {
        view.setValue(key, value);
        return this;
    }

    public Object shown(String key) {
        return FormView.shownValue(view.getValue(key));
    }

    /** Ids of the field's base entity that pass the pick list's filters; null when cancelled. */
    public List<Object> f7(String key) {
        BasedataEdit edit = view.getControl(key);
        ListShowParameter list = new ListShowParameter();
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, list);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        return QueryServiceHelper.queryPrimaryKeys(view.fields.get(key)[1], filters.toArray(new QFilter[0]), null, -1);
    }

    public FormShowParameter click(String key) {
        view.shown = null;
        Control c = view.getControl(key);
        for (ClickListener l : c.getClickListeners()) {
            l.click(new EventObject(c));
        }
        return view.shown;
    }

    /** The form shown last closes with the user's text and button. */
    public void close(String content, String button) {
        Map<String, Object> data = new HashMap<>();
        data.put("content", content);
        data.put("operateType", button);
        plugin.closedCallBack(new ClosedCallBackEvent(view, view.shown.getCloseCallBack().getActionId(), data));
    }

    /** Search pressed: the filter holds every field's value; verifyQuery, then before and after. */
    public boolean query() {
        lastQuery = new ReportQueryParam();
        for (String key : view.fields.keySet()) {
            lastQuery.getFilter().addFilterItem(key, view.getValue(key));
        }
        if (!plugin.verifyQuery(lastQuery)) {
            return false;
        }
        plugin.beforeQuery(lastQuery);
        plugin.afterQuery(lastQuery);
        return true;
    }

    public List<String> tips() {
        return view.notifications;
    }

    public Boolean visible(String key) {
        return view.visible.get(key);
    }

    public Boolean enabled(String key) {
        return view.enabled.get(key);
    }

    public boolean must(String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }
}
