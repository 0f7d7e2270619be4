// Stand-in for the platform's OperationServiceUtil: runs an operation on stored rows by their ids.
package kd.tdc.tdcs.bussiness.infrastructure.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class OperationServiceUtil {

    private OperationServiceUtil() {
    }

    public static OperationResult executeOperate(Object[] pks, String entityId, String operateKey) {
        return executeOperate(pks, entityId, operateKey, OperateOption.create());
    }

    public static OperationResult executeOperate(Object[] pks, String entityId, String operateKey, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityId, pks, option);
    }
}
