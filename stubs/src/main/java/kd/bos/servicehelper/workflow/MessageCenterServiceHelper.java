// Stand-in for the platform's MessageCenterServiceHelper: the message center holds the script's setting
// "messages" ([{"id", "type", "title", "content", "entityNumber", "bizDataId", "userIds", "params"}, ...]) and
// every message or to-do sent since, which is appended to that setting; sending, handing over and retracting
// are recorded.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Host;

public final class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    /** Sends the message or to-do; returns its new id. */
    public static Long sendMessage(MessageInfo message) {
        long id = 900001L;
        for (Object item : messages()) {
            id = Math.max(id, ((JSONObject) item).getLongValue("id") + 1);
        }
        message.setId(id);
        messages().add(JSON.toJSON(message));
        Host.effect("message: sent " + (message.getType() == null ? "message" : message.getType()) + " " + id + " to "
                + message.getUserIds() + " \"" + message.getTitle() + "\" " + JSON.toJSONString(message.getParams()));
        return id;
    }

    /** {"messageInfos": the messages of the ids that exist and are not retracted}. */
    public static Map<String, Object> getMessageById(List<Long> ids) {
        List<MessageInfo> found = new ArrayList<>();
        for (Object item : messages()) {
            JSONObject message = (JSONObject) item;
            if (ids.contains(message.getLong("id")) && !message.getBooleanValue("retracted")) {
                found.add(message.toJavaObject(MessageInfo.class));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("messageInfos", found);
        return result;
    }

    public static void retractMessage(long id) {
        JSONObject message = find(id);
        if (message != null) {
            message.put("retracted", true);
        }
        Host.effect("message: retracted " + id);
    }

    /** Hands the to-do over from one receiver to another. */
    public static void transferTask(Long id, Long fromUserId, Long toUserId) {
        JSONObject message = find(id);
        if (message != null && message.getJSONArray("userIds") != null) {
            List<Long> userIds = new ArrayList<>(message.getJSONArray("userIds").toJavaList(Long.class));
            userIds.replaceAll(userId -> userId.equals(fromUserId) ? toUserId : userId);
            message.put("userIds", userIds);
        }
        Host.effect("message: task " + id + " handed from " + fromUserId + " to " + toUserId);
    }

    private static JSONObject find(long id) {
        for (Object item : messages()) {
            if (((JSONObject) item).getLongValue("id") == id) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private static JSONArray messages() {
        Object messages = Host.setting("messages");
        if (!(messages instanceof JSONArray)) {
            messages = new JSONArray();
            Host.setSetting("messages", messages);
        }
        return (JSONArray) messages;
    }
}
