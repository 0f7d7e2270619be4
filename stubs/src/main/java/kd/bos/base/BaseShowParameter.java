// Stand-in for the platform's BaseShowParameter: opens a base-data form, new or by its primary key.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
