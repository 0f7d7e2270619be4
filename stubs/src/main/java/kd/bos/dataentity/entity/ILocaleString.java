// Stand-in for the platform's ILocaleString: a multi-language text.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
