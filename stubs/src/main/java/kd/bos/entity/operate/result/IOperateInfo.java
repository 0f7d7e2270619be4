// Stand-in for the platform's IOperateInfo: one message of an operation about one row.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
