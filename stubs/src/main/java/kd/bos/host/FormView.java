/*
 * Stand-in for the platform: an open form with its model and controls, built from the form's
 * field list (classpath resource form/<form id>.json). It records what the user would see.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FormView implements IFormView, IDataModel {
    /** Field key to {kind, base entity}. */
    final Map<String, String[]> fields = new LinkedHashMap<>();
    final Map<String, Control> controls = new LinkedHashMap<>();
    final Map<String, Boolean> visible = new LinkedHashMap<>();
    final Map<String, Boolean> enabled = new LinkedHashMap<>();
    final List<String> notifications = new ArrayList<>();
    final List<String> updated = new ArrayList<>();
    private final DynamicObject dataEntity;
    private final FormShowParameter showParameter = new FormShowParameter();
    private AbstractReportFormPlugin plugin;
    FormShowParameter shown;

    public FormView(String formId) throws IOException {
        try (InputStream in = FormView.class.getClassLoader().getResourceAsStream("form/" + formId + ".json")) {
            if (in == null) {
                throw new IOException("no field list form/" + formId + ".json");
            }
            for (JsonNode f : new ObjectMapper().readTree(in).get("fields")) {
                String key = f.get("key").asText();
                String kind = f.get("kind").asText();
                fields.put(key, new String[] {kind, f.has("entity") ? f.get("entity").asText() : null});
                controls.put(key, control(kind, key));
            }
        }
        dataEntity = new DynamicObject(formId);
        showParameter.setFormId(formId);
        showParameter.setAppId(formId.substring(0, formId.indexOf('_')));
    }

    private static Control control(String kind, String key) {
        switch (kind) {
            case "basedata":
                return new BasedataEdit(key);
            case "mulbasedata":
                return new MulBasedataEdit(key);
            case "date":
                return new DateTimeEdit(key);
            case "text":
                return new TextEdit(key);
            case "flex":
                return new FlexEdit(key);
            default:
                return new FieldEdit(key);
        }
    }

    public void setPlugin(AbstractReportFormPlugin plugin) {
        this.plugin = plugin;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public void showTipNotification(String message) {
        // The platform shows this message to the user as a tip; this stub only appends it to
        // notifications, and Runner prints the new ones after each step.
        notifications.add(message);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // The platform applies the enable state to the controls on the client; this stub only
        // records each key's state in enabled, which the script's show command prints.
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // The platform hides or shows the controls on the client; this stub only records each
        // key's state in visible, which the script's show command prints.
        for (String k : keys) {
            this.visible.put(k, visible);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The platform opens the requested form; this stub only keeps the parameter in shown,
        // where a later close line in the script finds its close callback.
        shown = parameter;
    }

    @Override
    public void updateView(String key) {
        // The platform refreshes the field on the client; this stub only appends the key to
        // updated, so the same key can appear several times.
        updated.add(key);
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** Sets a field the way the platform does: ids become base-data objects; a change fires propertyChanged. */
    @Override
    public void setValue(String key, Object value) {
        String[] meta = fields.get(key);
        if (meta == null) {
            throw new IllegalArgumentException("no field " + key);
        }
        Object newValue = convert(meta, value);
        Object oldValue = dataEntity.get(key);
        if (Objects.equals(shownValue(oldValue), shownValue(newValue))) {
            return;
        }
        dataEntity.set(key, newValue);
        if (plugin != null) {
            plugin.propertyChanged(new PropertyChangedArgs(key, newValue));
        }
    }

    private static Object convert(String[] meta, Object value) {
        if (value instanceof String && ((String) value).isEmpty() && !"text".equals(meta[0])) {
            value = null;
        }
        switch (meta[0]) {
            case "basedata":
            case "flex":
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                return Store.current().find(meta[1], Long.valueOf(value.toString().trim()));
            case "mulbasedata":
                DynamicObjectCollection c = new DynamicObjectCollection();
                List<Object> ids = value instanceof String ? new ArrayList<>(Arrays.asList(((String) value).split(",")))
                    : Expr.listOf(value);
                for (Object id : ids) {
                    DynamicObject entry = new DynamicObject(meta[1]);
                    DynamicObject target = id instanceof DynamicObject ? (DynamicObject) id
                        : Store.current().find(meta[1], Long.valueOf(id.toString().trim()));
                    entry.set("fbasedataid", target);
                    entry.set("fbasedataid_id", target == null ? null : target.getPkValue());
                    c.add(entry);
                }
                return c;
            case "date":
                return value instanceof String ? Store.parseText((String) value) : value;
            default:
                return value;
        }
    }

    /** A value as the user sees it: base data by id, dates as text. */
    static Object shownValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                ids.add(shownValue(o.get("fbasedataid")));
            }
            return ids.isEmpty() ? null : ids;
        }
        if (v instanceof Date) {
            return Runner.format(v);
        }
        return v;
    }
}
