// Stand-in for the platform SDK's IEligibilityExtPlugin: the extension point a partner implements to change
// how eligibility conditions are shown.
package kd.sdk.tdc.tjga.business.extpoint.eligibility;

public interface IEligibilityExtPlugin {

    /** The plugin may add or replace the show-text templates (field key to String.format template). */
    void onUpdateShowTextMap(UpdateShowTextMapEventArgs eventArgs);
}
