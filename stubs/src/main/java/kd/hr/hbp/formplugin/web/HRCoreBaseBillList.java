// Stand-in for the platform's HRCoreBaseBillList: the HR core base of bill list plugins.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillList extends HRCoreBaseList {
}
