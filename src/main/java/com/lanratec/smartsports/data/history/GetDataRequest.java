/*
 * Request parameters for fetching a user's sports records between beginTime and endTime; the
 * fields are boxed, so each can be null.
 */
package com.lanratec.smartsports.data.history;

public class GetDataRequest {
    public Integer userId;
    public Long beginTime;
    public Long endTime;

    @Override
    public String toString() {
        return "GetDataRequest{" +
                "userId=" + userId +
                ", beginTime=" + beginTime +
                ", endTime=" + endTime +
                '}';
    }
}
