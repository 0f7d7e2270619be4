// Stand-in host part: the platform's running state (current user, system parameters, open views) and the
// effect log that the runner prints and tests read.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public final class Host {

    private static final List<String> EFFECTS = new ArrayList<>();
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final Map<String, Object> SETTINGS = new HashMap<>();
    private static final Map<String, Runnable> REQUESTS = new LinkedHashMap<>();
    private static long userId;
    private static int pageCount;

    private Host() {
    }

    /** Empties the store, the effect log, the open views and the settings. */
    public static void reset() {
        Store.reset();
        EFFECTS.clear();
        VIEWS.clear();
        SETTINGS.clear();
        REQUESTS.clear();
        userId = 0;
        pageCount = 0;
    }

    public static void effect(String line) {
        EFFECTS.add(line);
    }

    public static List<String> effects() {
        return EFFECTS;
    }

    public static long userId() {
        return userId;
    }

    public static void setUser(long id) {
        userId = id;
    }

    /** A system parameter of the script's "params", such as "tjga.basedon"; null when it has none. */
    public static Object param(String key) {
        Object params = SETTINGS.get("params");
        return params == null ? null : ((Map<?, ?>) params).get(key);
    }

    @SuppressWarnings("unchecked")
    public static void setParam(String key, Object value) {
        ((Map<String, Object>) SETTINGS.computeIfAbsent("params", k -> new HashMap<>())).put(key, value);
    }

    /**
     * A top-level setting of the script besides its data, open and steps, such as "user", "permissions" or
     * "workflows" (parsed JSON); null when the script has none.
     */
    public static Object setting(String key) {
        return SETTINGS.get(key);
    }

    public static void setSetting(String key, Object value) {
        SETTINGS.put(key, value);
    }

    /**
     * Queues a request that the client sends by itself once the current event has finished, such as the click
     * on a row a plugin focused; a later request of the same key replaces it.
     */
    public static void request(String key, Runnable request) {
        REQUESTS.remove(key);
        REQUESTS.put(key, request);
    }

    /** Plays the client's queued requests in order (the client's next requests); the runner calls it after each step. */
    public static void playRequests() {
        while (!REQUESTS.isEmpty()) {
            String key = REQUESTS.keySet().iterator().next();
            REQUESTS.remove(key).run();
        }
    }

    /** A new page id, for a show parameter. */
    public static String newPageId() {
        return "page" + (++pageCount);
    }

    /**
     * Opens a form the way the platform does: its metadata names the entity and the plugins, which then get
     * the form's events. A ListShowParameter opens the list of its bill form. It fails when the form has no
     * metadata/<id>.json. A form a plugin refuses to open (preOpenForm) is not kept open.
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        parameter.setRootPageId(parent == null ? parameter.getPageId() : parent.getFormShowParameter().getRootPageId());
        FormView view;
        if (parameter instanceof ListShowParameter) {
            if (parameter.getFormId() == null) {
                parameter.setFormId("bos_list");
            }
            view = new ListView(Meta.of(((ListShowParameter) parameter).getBillFormId()), (ListShowParameter) parameter, parent);
        } else {
            Meta meta = Meta.of(parameter.getFormId());
            view = new FormView(meta, parameter, parent, meta.plugins);
        }
        VIEWS.put(view.getPageId(), view);
        if (!view.open()) {
            VIEWS.remove(view.getPageId());
        }
        return view;
    }

    /** The most recently opened view of the form (or, for a list, of the entity) that is still open. */
    public static FormView view(String formId) {
        FormView found = null;
        for (FormView view : VIEWS.values()) {
            if (view.getEntityId().equals(formId) || view.getFormShowParameter().getFormId().equals(formId)) {
                found = view;
            }
        }
        return found;
    }

    /** The open view of a page id; null when there is none. */
    public static FormView viewByPage(String pageId) {
        return VIEWS.get(pageId);
    }

    static void closed(FormView view) {
        VIEWS.remove(view.getPageId());
    }
}
