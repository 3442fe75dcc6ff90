package com.melreza.sdk.device.response;

import com.melreza.sdk.core.api.response.BasicResponse;

/**
 * STAND-IN for the vendor's client SDK (not served): the lookup answer for one registered device.
 */
public class IoTDeviceInfoResponse extends BasicResponse {

    private String deviceid;
    private String gri;
    private String iotThingname;
    private String reportTopic;
    private String shadowTopic;
    private String restEndpoint;

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getGri() {
        return gri;
    }

    public void setGri(String gri) {
        this.gri = gri;
    }

    public String getIotThingname() {
        return iotThingname;
    }

    public void setIotThingname(String iotThingname) {
        this.iotThingname = iotThingname;
    }

    public String getReportTopic() {
        return reportTopic;
    }

    public void setReportTopic(String reportTopic) {
        this.reportTopic = reportTopic;
    }

    public String getShadowTopic() {
        return shadowTopic;
    }

    public void setShadowTopic(String shadowTopic) {
        this.shadowTopic = shadowTopic;
    }

    public String getRestEndpoint() {
        return restEndpoint;
    }

    public void setRestEndpoint(String restEndpoint) {
        this.restEndpoint = restEndpoint;
    }
}
