// Stand-in for the platform's HRCoreBaseList: the HR core base of list plugins.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseList extends HRDataBaseList {
}
