/*
 * Keeps the records that tie a bill to its messages in entity tjga_msgmaintain. Lookup returns the
 * single valid record for an entity name and bill id. A blank object from
 * generateEmptyDynamicObject is persisted only when it is passed to save.
 */
package kd.tdc.tjga.business.domain.baseconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消息维护仓储：单据与其待办、消息的对应记录（实体 tjga_msgmaintain）
 */
public final class MsgMaintainRepository {

    /**
     * 状态：生效
     */
    private static final String STATUS_VALID = "10";

    private static final HRBaseServiceHelper MSG_MAINTAIN_HELPER = new HRBaseServiceHelper("tjga_msgmaintain");

    private MsgMaintainRepository() {
    }

    /**
     * 查询单据生效的消息记录
     *
     * @param entityName 单据实体标识
     * @param billId     单据id
     * @return 消息记录，不存在时为 null
     */
    public static DynamicObject queryMsg(String entityName, long billId) {
        // All three filters must match, so records with any status other than "10" are ignored.
        // When several rows match, the first one returned is used.
        DynamicObject[] msgs = MSG_MAINTAIN_HELPER.query("id,msgid,billid,entityname,status",
                new QFilter[]{new QFilter("entityname", "=", entityName), new QFilter("billid", "=", billId),
                        new QFilter("status", "=", STATUS_VALID)});
        return msgs.length == 0 ? null : msgs[0];
    }

    /**
     * 生成一条未保存的空消息记录
     *
     * @return 消息记录
     */
    public static DynamicObject generateEmptyDynamicObject() {
        return MSG_MAINTAIN_HELPER.generateEmptyDynamicObject();
    }

    /**
     * 保存消息记录
     *
     * @param msgs 消息记录
     */
    public static void save(DynamicObject[] msgs) {
        // Saves through SaveServiceHelper rather than through the entity helper.
        SaveServiceHelper.save(msgs);
    }
}
