// Stand-in for the platform's IInteService: the user's regional formats.
package kd.bos.inte.api;

public interface IInteService {

    /** The user's date pattern, as SimpleDateFormat reads it. */
    String getDateFormat(long userId);
}
