// Stand-in for the platform's TipsListener: hears the tips of a control being shown.
package kd.bos.form.control.events;

public interface TipsListener {

    default void beforeShowTips(BeforeShowTipsEvent event) {
    }

    default void afterShowTips(AfterShowTipsEvent event) {
    }
}
