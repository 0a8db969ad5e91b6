/*
 * Stand-in for the platform's form view: a page opened from a show parameter, with a model built
 * from the form's layout, a page cache and controls. There is no client, so whatever the view
 * would send to one is kept for a caller to read back: visibility and enabled state per key,
 * updated keys, tips, confirms (with their callbacks), control metadata, form actions and the forms
 * it opened. Controls are created by the types that the layout, or a container that added them at
 * run time, gives them.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    /** every open page of the session, by page id */
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES =
        {"kd.bos.form.control.", "kd.bos.form.cardentry.", "kd.bos.form.container.", "kd.bos.form.field."};

    private final FormShowParameter showParameter;
    private final FormLayout layout;
    private final IFormView parent;
    private final AbstractFormDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    /** types of the controls that containers added at run time, by key */
    private final Map<String, String> addedControlTypes = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirmCallBacks = new ArrayList<>();
    private final List<IFormView> formActionTargets = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    protected FormView(FormShowParameter showParameter, IFormView parent) {
        this.showParameter = showParameter;
        this.parent = parent;
        this.layout = FormLayout.load(showParameter.getFormId());
        this.model = new AbstractFormDataModel(layout.getType());
        this.model.setDataLoaded(true);
        VIEWS.put(showParameter.getPageId(), this);
    }

    /** Opens a form as a top-level page, as the host does when a user opens it. */
    public static FormView open(FormShowParameter showParameter) {
        return new FormView(showParameter, null);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String type = addedControlTypes.getOrDefault(key, layout.getControlType(key));
        Control control = new Control();
        if (type != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    control = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                    break;
                } catch (ReflectiveOperationException e) {
                    // not in this package; try the next one
                }
            }
        }
        control.setKey(key);
        control.setView(this);
        if (control instanceof Container) {
            ((Container) control).getItems().addAll(layout.getItems(key));
        }
        return control;
    }

    /** Makes getControl create the control of a key added at run time by its type; a control created before is dropped. */
    public void addControlType(String key, String type) {
        addedControlTypes.put(key, type);
        controls.remove(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** Whether the key was last made visible; null when nothing was set on it. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** Enables or disables the fields in one row of their grid. */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
        }
    }

    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    /** Whether the field in the grid row was last enabled; null when nothing was set on it. */
    public Boolean getEnable(String key, int row) {
        return enabled.get(key + "[" + row + "]");
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedKeys.add(key + "[" + row + "]");
    }

    /** The keys updated, in order: "" for the whole view, "key[row]" for a field in a grid row. */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    @Override
    public void sendFormAction(IFormView view) {
        formActionTargets.add(view);
    }

    public List<IFormView> getFormActionTargets() {
        return formActionTargets;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        new FormView(parameter, this);
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        tips.add(message);
    }

    public List<String> getTips() {
        return tips;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(message);
        confirmCallBacks.add(listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        confirms.add(title == null || title.isEmpty() ? message : title + "\n" + message);
        confirmCallBacks.add(listener);
    }

    /** The confirm messages shown, each with its title on a first line when it has one. */
    public List<String> getConfirms() {
        return confirms;
    }

    /** The callbacks of the confirms, in the same order. */
    public List<ConfirmCallBackListener> getConfirmCallBacks() {
        return confirmCallBacks;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }
}
