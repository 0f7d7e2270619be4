// Stand-in for the platform's regional-format service: every user formats dates as yyyy-MM-dd.
package kd.bos.inte.api;

public class IInteServiceImpl implements IInteService {

    @Override
    public String getDateFormat(long userId) {
        return "yyyy-MM-dd";
    }
}
