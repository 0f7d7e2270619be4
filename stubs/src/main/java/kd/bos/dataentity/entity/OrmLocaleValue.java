// Stand-in for the platform's OrmLocaleValue: the value of a multi-language field of a row.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}
