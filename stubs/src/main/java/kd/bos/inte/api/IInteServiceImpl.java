// Stand-in for the platform's regional-format service: a user's date pattern is "dateFormat" of the script's
// setting "user", yyyy-MM-dd when it gives none.
package kd.bos.inte.api;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

public class IInteServiceImpl implements IInteService {

    @Override
    public String getDateFormat(long userId) {
        Object user = Host.setting("user");
        String pattern = user instanceof JSONObject ? ((JSONObject) user).getString("dateFormat") : null;
        return pattern == null ? "yyyy-MM-dd" : pattern;
    }
}
