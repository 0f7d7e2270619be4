package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

/** Base of the plugin tests: a fresh host, and the host's ways to seed data and open forms. */
public abstract class PlatformTest {

    @BeforeEach
    void resetHost() {
        Host.reset();
    }

    protected static void seed(String entity, String json) {
        Store.seed(Json.toObject(Meta.type(entity), JSON.parseObject(json, Feature.OrderedField)));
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

    /** Plays a script as the runner does, printing nothing, and gives the view it opened. */
    protected static FormView play(JSONObject script) {
        return Run.run(script, new PrintStream(OutputStream.nullOutputStream()));
    }

    private static FormShowParameter parameter(FormShowParameter parameter, String formId, Map<String, Object> customParams) {
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return parameter;
    }
}
