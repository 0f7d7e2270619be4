package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

/** Base of the plugin tests: a fresh host, and the host's ways to seed data, open forms and read the effects. */
public abstract class PlatformTest {

    @BeforeEach
    void resetHost() {
        Host.reset();
    }

    /** Seeds rows of an entity, given as JSON objects separated by commas (one trailing comma allowed). */
    protected static void seed(String entity, String rows) {
        for (Object row : JSON.parseArray("[" + rows.replaceAll(",$", "") + "]", Feature.OrderedField)) {
            Store.seed(Json.toObject(Meta.type(entity), (JSONObject) row));
        }
    }

    protected static FormView open(String formId, Map<String, Object> customParams) {
        return Host.open(parameter(new BillShowParameter(), formId, customParams), null);
    }

    protected static FormView open(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pkId);
        return Host.open(parameter(parameter, formId, Map.of()), null);
    }

    protected static FormView openList(String entity, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setCustomParams(customParams);
        return Host.open(parameter, null);
    }

    /** The runner script scripts/<name>.json, to play as it is or changed. */
    protected static JSONObject script(String name) {
        try {
            return JSON.parseObject(Files.readString(Path.of("scripts", name + ".json")), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The runner script scripts/<name>.json with other steps (a JSON array). */
    protected static JSONObject script(String name, String steps) {
        JSONObject script = script(name);
        script.put("steps", JSON.parseArray(steps));
        return script;
    }

    /** The rows of an entity in a script's data. */
    protected static JSONArray data(JSONObject script, String entity) {
        return script.getJSONObject("data").getJSONArray(entity);
    }

    /** A row of an entity in a script's data. */
    protected static JSONObject row(JSONObject script, String entity, int index) {
        return data(script, entity).getJSONObject(index);
    }

    /** Plays a script as the runner does, printing nothing, and gives the view it opened. */
    protected static FormView play(JSONObject script) {
        return Run.run(script, new PrintStream(OutputStream.nullOutputStream()));
    }

    /** The effect lines that start with the prefix, in order. */
    protected static List<String> effects(String prefix) {
        return Host.effects().stream().filter(line -> line.startsWith(prefix)).toList();
    }

    /** The JSON object that ends each effect line starting with the prefix: a shown form's custom parameters, an operation's option. */
    protected static List<JSONObject> params(String prefix) {
        return effects(prefix).stream().map(line -> JSON.parseObject(line.substring(prefix.length()))).toList();
    }

    protected static void assertEffect(String line) {
        assertTrue(Host.effects().contains(line), () -> "no effect: " + line + " in " + Host.effects());
    }

    private static FormShowParameter parameter(FormShowParameter parameter, String formId, Map<String, Object> customParams) {
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return parameter;
    }
}
