/*
 * Upload body for one sports record, copied field by field from either a live SportsData or a
 * stored HistorySportsData. Unlike HistorySportsData, it carries neither the local _id nor the
 * server id.
 */
package com.lanratec.smartsports.data.history;

import com.lanratec.smartsports.data.SportsData;

public class SaveDataRequest {
    public Integer userId;
    public Long beginTime;
    public Long endTime;
    public Integer step;
    public Integer heartRate;


    public SaveDataRequest() {}

    public SaveDataRequest(SportsData newData) {
        userId = newData.userInfo.userId;
        beginTime = newData.beginTime;
        endTime = newData.endTime;
        step = newData.getStep();
        heartRate = newData.getHeartRate();
    }

    public SaveDataRequest(HistorySportsData newData) {
        userId = newData.userId;
        beginTime = newData.beginTime;
        endTime = newData.endTime;
        step = newData.step;
        heartRate = newData.heartRate;
    }
}
