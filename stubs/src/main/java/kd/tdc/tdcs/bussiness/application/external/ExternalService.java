// Stand-in for the platform's ExternalService: system parameters come from the runner's settings
// ("params": {"tjga.basedon": "2"}).
package kd.tdc.tdcs.bussiness.application.external;

import standin.Host;

public class ExternalService {

    public static Object getSystemParam(String appNumber, String key) {
        return Host.param(appNumber + "." + key);
    }
}
