/*
 * A sports record that ORMLite stores in its own table and that is also exchanged with the server.
 * The database generates _id locally, while itemId (column server_id) holds the server's id. When
 * a record is built from a live SportsData, itemId is set to -1 so that
 * SportsDataDao.queryForNoServerIdItems can find records not yet uploaded. clone returns a shallow
 * copy.
 */
package com.lanratec.smartsports.data.history;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanratec.smartsports.data.SportsData;

@DatabaseTable
public class HistorySportsData implements Cloneable{

    @DatabaseField(generatedId = true)
    public transient Integer _id;

    @DatabaseField(columnName = "server_id")
    public Integer itemId;


    @DatabaseField
    public Integer userId;

    @DatabaseField
    public Long beginTime;

    @DatabaseField
    public Long endTime;

    @DatabaseField
    public Integer step;

    @DatabaseField
    public Integer heartRate;

    /**
     * ORMLite needs a no-argument constructor to build the objects for rows it reads.
     */
    public HistorySportsData(){
    }

    public HistorySportsData(SportsData newData) {
        itemId = -1;    //default value, used to check whether this record is saved on remote server.
        userId = newData.userInfo.userId;
        beginTime = newData.beginTime;
        endTime = newData.endTime;
        step = newData.getStep();
        heartRate = newData.getHeartRate();
    }

    @Override
    public Object clone() {
        HistorySportsData stu = null;
        try{
            // Object.clone throws only for classes without Cloneable, which this class implements.
            stu = (HistorySportsData)super.clone();
        } catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return stu;
    }

    @Override
    public String toString() {
        return "HistorySportsData{" +
                "itemId=" + itemId +
                ", userId=" + userId +
                ", beginTime=" + beginTime +
                ", endTime=" + endTime +
                ", step=" + step +
                ", heartRate=" + heartRate +
                '}';
    }
}
