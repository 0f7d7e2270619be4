// Stand-in for the platform's HRCertNoticeTypeEnum: why the licence notice is shown.
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {

    /** the licence forbids the use */
    FORBIDDEN("forbidden"),
    /** the licence could not be verified */
    ENCODE("encode");

    private final String name;

    HRCertNoticeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
